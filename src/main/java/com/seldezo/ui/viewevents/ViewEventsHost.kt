/*
 * Lets one listener of each kind be set on a view, where passing null clears that kind.
 */
package com.seldezo.ui.viewevents

interface ViewEventsHost {
    fun setAttachEvents(value: ViewAttachListener?)

    fun setLayoutEvents(value: ViewLayoutListener?)

    fun setSizeEvents(value: ViewSizeListener?)

    fun setVisibilityEvents(value: ViewVisibilityListener?)
}
