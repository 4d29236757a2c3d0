package com.seldezo.ui

import androidx.lifecycle.ViewModel

/**
 * Holds MainActivity's permission-request flags across configuration changes: skip every request
 * on the next resume, or defer only the standard ones.
 */
class StateViewModel : ViewModel() {
    var isSkipAllPermissions = false
    var isDeferStandardPermissions = false
}
