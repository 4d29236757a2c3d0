package app.history

/**
 * run takes no arguments and returns nothing, so a task can report its result only through side
 * effects.
 */
interface HistoryTask {
    fun run()
}
