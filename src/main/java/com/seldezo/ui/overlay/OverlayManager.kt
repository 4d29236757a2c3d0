package com.seldezo.ui.overlay

class OverlayManager {

    companion object {

        private val presenterLazy = lazy { OverlayPresenter(DefaultOverlayEnvironment()) }

        /**
         * Built on the first use; every later use returns that same presenter.
         */
        val presenter: OverlayController
            get() = presenterLazy.value

        /** The same presenter, under the name the settings and activities use. */
        val instance: OverlayController
            get() = presenterLazy.value
    }
}
