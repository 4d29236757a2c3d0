/*
 * The three operating modes the tracker derives, each with a lowercase readable toString.
 */
package app.lifecycle

enum class AppMode {
    Foreground {
        override fun toString() = "foreground"
    },
    Background {
        override fun toString() = "background"
    },
    BackgroundWithUi {
        override fun toString() = "background with ui"
    }
}
