package app.gallafen

import app.contacts.avatar.ContactImageProvider
import com.seldezo.plugins.PlugInEnvironment

interface TrackerFactory {
    /**
     * GallaFenPlugin calls this once per start/stop cycle, and again after stop() on the next
     * qualifying event 1.
     */
    fun create(environment: PlugInEnvironment, profileImages: ContactImageProvider): ConvoTracker
}
