/*
 * Builds a new activity tracker over App.coreRuntime each time it is invoked.
 */
package com.seldezo.platform

import app.lifecycle.ActivityTrackerImpl

object NetworkFactoryProvider : Function0<ActivityTrackerImpl> {
  override operator fun invoke(): ActivityTrackerImpl {
    return ActivityTrackerImpl(App.coreRuntime)
  }
}
