package com.seldezo.ui.navigation

/** The dispatch call environment builds the app's navigator under this name. */
typealias AppNavigator = MainActivityNavigator
