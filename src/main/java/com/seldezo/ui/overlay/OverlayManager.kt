package com.seldezo.ui.overlay

class OverlayManager {

    companion object {

        private val presenterLazy = lazy { OverlayPresenter(DefaultOverlayEnvironment()) }

        /**
         * Built on the first call; every later call returns that same presenter.
         */
        fun getPresenter(): OverlayController = presenterLazy.value
    }
}
