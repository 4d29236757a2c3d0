package com.seldezo.plugins

/** Actions that can be performed when the user hits the Back key on a screen started by a plug in  */
enum class PlugInBackAction {
    /**
     * Constants are parcelled by name, so renaming one breaks reading.
     */
    exit,

    goBack
}
