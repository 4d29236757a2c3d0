/*
 * Runnable handed to the client for the result of a report. run() moves the work onto the UI
 * runner, submitting the success task for kind 0 or the failure task for kind 1, each built with
 * the target activity.
 */
package com.seldezo.ui

import com.seldezo.platform.AppGlobals

class ReportResultTask : Runnable {

    val kind: Int
    val target: Any

    constructor(kind: Int, target: Any) {
        this.kind = kind
        this.target = target
    }

    override fun run() {
        // The target must be a ReportProblemActivity or the cast throws, and any other kind throws
        // as well.
        when (kind) {
            0 -> AppGlobals.getUiRunner().submit(ReportProblemSuccessTask(target as ReportProblemActivity))
            1 -> AppGlobals.getUiRunner().submit(ReportProblemFailureTask(target as ReportProblemActivity))
            else -> throw NullPointerException()
        }
    }
}
