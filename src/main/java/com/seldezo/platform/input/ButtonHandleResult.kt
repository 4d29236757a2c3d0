/*
 * Outcomes that input handlers return to tell the router to stop, drop or continue routing.
 */
package com.seldezo.platform.input

enum class ButtonHandleResult {
    HANDLED,
    IGNORED,
    NOT_HANDLED,
    ERROR
}
