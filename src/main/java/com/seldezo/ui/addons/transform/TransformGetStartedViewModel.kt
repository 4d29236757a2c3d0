/*
 * Drives the admin get-started screen. It fills three TransformTask rows with localized text and
 * colors and exposes the title, subtitle, button text and a finished flag as LiveData. In direct
 * mode only the first task starts selected, and TaskChainObserver links each task's checked state
 * to the next task. The last task drives doneState and so the Done/Skip label. Completion events
 * from the account model refresh the text in place, and cancellation or finishGetStarted sets
 * finished.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.viewmodel.BaseViewModel

internal class TransformGetStartedViewModel(environment: TransformModel, lifecycleOwner: LifecycleOwner, private val direct: Boolean): BaseViewModel<TransformModel>(environment) {
    val title = MutableLiveData<CharSequence>()
    val subtitle = MutableLiveData<CharSequence>()
    val tasks = MutableLiveData<List<TransformTask>>()
    val directLive = MutableLiveData(direct)
    val buttonText = MutableLiveData<CharSequence>()
    val finished = MutableLiveData(false)

    private val doneState = MutableLiveData(false)

    /**
     * Watches task index. Unchecking it deselects and unchecks the next task, whose own observer
     * then cascades down the list, while checking it only selects the next task and leaves its
     * checked state alone. E.g. unchecking task 0 clears tasks 1 and 2 and finally sets doneState
     * to false.
     */
    private class TaskChainObserver(private val tasks: List<TransformTask>, private val index: Int, private val model: TransformGetStartedViewModel): Observer<Boolean?> {
        override fun onChanged(value: Boolean?) {
            val next = tasks.getOrNull(index + 1)
            if (next == null)
                model.doneState.value = value
            else {
                next.selectedLive.value = value
                // value!! relies on checkedLive never holding null, which holds while it is only
                // set with Booleans.
                next.checkedLive.value = value!! && next.checkedLive.value == true
            }
        }
    }

    init {
        val listener = object: TransformEvents {
            override fun onFailed() {}

            override fun onCancelled() {
                finished.setIfChanged(true)
            }

            override fun onCompleted() {
                // Refreshes text on the existing task objects, so the observers attached in init
                // stay attached to the live rows.
                populateTasks()
            }
        }

        (environment as AccountViewModel).setListener(listener)
        populateTasks()

        // Only direct mode chains the tasks; otherwise doneState stays false and the button always
        // reads Skip.
        if (direct) {
            tasks.value?.let { tasks ->
                for (i in tasks.indices) {
                    val task = tasks[i]
                    task.checkedLive.observe(lifecycleOwner, TaskChainObserver(tasks, i, this))
                }
            }
            doneState.observe(lifecycleOwner) { updateButtonText() }
        }

        environment.activeAccount?.setOnline(true)
    }

    private fun updateButtonText() {
        buttonText.setIfChanged(getString(if (doneState.value == true) "button_done" else "button_skip"))
    }

    private fun populateTasks() {
        title.setIfChanged(getString("transform_admin_get_started_title"))
        subtitle.setIfChanged(getString("transform_admin_get_started_subtitle"))
        directLive.setIfChanged(direct)

        updateButtonText()

        val greyColor = IconHelper.getGreyColor(IconStyle.DEFAULT_SECONDARY)

        val title1 = getString("transform_admin_task_1_text")
        val description1 = getString("transform_admin_task_1_description").replace("%email%", environment.activeAccount?.getDisplayName() ?: "")
        val blueColor = IconHelper.getBlueColor(IconStyle.DEFAULT_PASTEL)
        // Reuses an existing row, so repeated calls only refresh text. New rows start selected
        // only where the last argument is true: task 1 always, and tasks 2 and 3 only when not
        // direct.
        val task1 = tasks.value?.getOrNull(0) ?: TransformTask("ic_email", blueColor, greyColor, direct, true)
        task1.title.value = title1
        task1.description.value = description1

        val title2 = getString("transform_admin_task_2_text")
        val description2 = getString("transform_admin_task_2_description")
        val greenColor = IconHelper.getGreenColor(IconStyle.DEFAULT_PASTEL)
        val task2 = tasks.value?.getOrNull(1) ?: TransformTask("ic_console", greenColor, greyColor, direct, !direct)
        task2.title.value = title2
        task2.description.value = description2

        val title3 = getString("transform_admin_task_3_text")
        val description3 = getString("transform_admin_task_3_description")
        val orangeColor = IconHelper.getOrangeColor(IconStyle.DEFAULT_PASTEL)
        val task3 = tasks.value?.getOrNull(2) ?: TransformTask("ic_explore", orangeColor, greyColor, direct, !direct)
        task3.title.value = title3
        task3.description.value = description3

        // The list is published once; later calls change the same tasks' LiveData instead of
        // replacing the list.
        if (tasks.value.isNullOrEmpty())
            tasks.value = listOf(task1, task2, task3)
    }

    override fun onCleared() {
        super.onCleared()
        environment.clearError()
    }

    fun finishGetStarted() {
        environment.analytics?.let { analytics ->
            val signedIn = tasks.value?.filter { it.checkedLive.value == true }?.size ?: 0
            val event = InternalEvent("transformers_getstarted")
            event.putProperty2("signed_in", if (signedIn > 0) 1 else 0)
            analytics.logEvent(AppEvent(event))
        }
        finished.setIfChanged(true)
    }
}
