package com.seldezo.platform

import android.content.Context
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.AnalyticsListener
import com.seldezo.client.core.analytics.AnalyticsSink
import com.seldezo.client.core.logVerbose
import f.b.d.d
import f.b.d.p
import f.b.d.q
import java.util.HashMap
import org.json.JSONObject

class AmplitudeAnalyticsTracker(private val context: Context) : AnalyticsSink, AnalyticsListener {
   private val pendingProperties: MutableMap<String, String> = HashMap()
   private var initialized = false
   override val priority: Int get() = 4
   /**
    * Accepts the event when online and "trial_network" is "1", or whenever flag bit 0x20 is set,
    * even offline.
    */
   override fun handleEvent(online: Boolean, service: String?, properties: Map<String, String>, event: AnalyticsEvent): Boolean {
       return (online && "1" == properties["trial_network"]) || (event.flags and 0x20) == 32
   }


   /**
    * "user_id" is passed through on its own. Other keys are set, or unset when their value is
    * null. identify is submitted only if at least one such key was seen.
    */
   private fun applyUserProperties(properties: Map<String, String?>) {
      val identify = p()
      var identifyChanged = false
      val iterator = properties.entries.iterator()
      while (iterator.hasNext()) {
         val entry = iterator.next()
         if (entry.key == "user_id") {
            d.a().H(entry.value)
            logVerbose("(AMP) Set user id: " + entry.value)
         } else {
            identifyChanged = true
            if (entry.value != null) {
               identify.b(entry.key, entry.value)
               logVerbose("(AMP) Set user property: " + entry.key + " " + entry.value)
               continue
            }
            identify.c(entry.key)
            logVerbose("(AMP) Unset user property: " + entry.key)
         }
      }
      if (identifyChanged) {
         d.a().o(identify)
      }
   }

   override fun logEvent(event: AnalyticsEvent) {
      // Forces setup, so events are sent even while properties are still queued.
      initializeTracker()
      val eventName = event.getName(4)
      val jsonObject = event.toMap(4)?.let {
         JSONObject(it)
      } ?: return
      d.a().u(eventName, jsonObject)
      logVerbose("(AMP) Event $eventName $jsonObject")
   }

   override fun applyProperties(properties: Map<String, String>) {
      // Before setup, properties are queued and a later value replaces an earlier one for the same
      // key. A "trial_network" of "1" forces setup at once.
      if (!initialized && "1" != properties["trial_network"]) {
         pendingProperties.putAll(properties)
      } else {
         initializeTracker()
         applyUserProperties(properties)
      }
   }

   private fun initializeTracker() {
      // Setup runs once. A concurrent caller blocks until the first call finishes, then returns.
      synchronized(this) {
         if (initialized) return
         initialized = true
         logVerbose("(AMP) init")
         d.a().J(false)
         val options = q()
         options.b()
         options.c()
         options.d()
         options.e()
         options.f()
         options.g()
         options.h()
         options.i()
         d.a().G(options)
         val instance = d.a()
         synchronized(instance) {
            instance.r(context, "YOUR_AMPLITUDE_API_KEY", null, null, null)
         }
         // Applies the properties queued by applyProperties before setup.
         if (!pendingProperties.isEmpty()) {
            applyUserProperties(pendingProperties)
            pendingProperties.clear()
         }
      }
   }
}
