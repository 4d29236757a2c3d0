package app.history

/**
 * run takes no arguments and returns nothing, so a task can report its result only through side
 * effects.
 */
interface Task2 {
    fun run()
}
