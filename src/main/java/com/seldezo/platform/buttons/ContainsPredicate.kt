/*
 * A Combiner that is true when the first string contains the second; BluSkyePttButton uses it to
 * match release events.
 */
package com.seldezo.platform.buttons

import app.device.Combiner

internal object ContainsPredicate : Combiner<String, String, Boolean> {

    override fun combine(text: String, part: String): Boolean {
        return text.contains(part)
    }
}
