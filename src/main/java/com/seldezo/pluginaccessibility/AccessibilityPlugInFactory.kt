/*
 * Shared holder through which the service receives the started plug-in.
 */
package com.seldezo.pluginaccessibility

import com.seldezo.plugins.PlugInReference

object AccessibilityPlugInFactory : PlugInReference<AccessibilityPlugIn>()
