package com.seldezo.pttbuttons

/**
 * Only HANDLED and SHOULD_DEFER mean the button was handled.
 */
enum class ButtonResult {
    /** The button was handled. */
    HANDLED,
    /** The button was ignored. */
    IGNORED,
    /** The button was not handled. */
    NOT_HANDLED,

    /** The button was handled, however parent logic should decide if the event should be rejected. */
    SHOULD_DEFER
}
