package com.seldezo.ui.settings.behavior

internal class BehaviorAction(
    private val id: Int,
    private val model: BehaviorViewModel)
    : () -> Unit {

    /**
     * Ids 0 and 10 run the same call, and so do ids 4 and 5. An id outside 0..10 throws only when
     * invoked, not when the action is constructed.
     */
    override fun invoke() {
        when (id) {
            0 -> {
                model.refreshAutoStatesStatic()
            }
            1 -> {
                model.bindBackgroundWork()
            }
            2 -> {
                model.bindDataSaving()
            }
            3 -> {
                model.bindActivateIndex()
            }
            4 -> {
                model.refreshStartupStatic(false)
            }
            5 -> {
                model.refreshStartupStatic(false)
            }
            6 -> {
                model.bindAutoAvailable()
            }
            7 -> {
                model.bindAutoBusy()
            }
            8 -> {
                model.bindStartup()
            }
            9 -> {
                model.bindPushAudio()
            }
            10 -> {
                model.refreshAutoStatesStatic()
            }
            else -> {
                throw NullPointerException()
            }
        }
    }
}
