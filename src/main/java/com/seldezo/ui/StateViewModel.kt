package com.seldezo.ui

import androidx.lifecycle.ViewModel

/**
 * Holds selection and expansion flags across configuration changes.
 */
class StateViewModel : ViewModel() {
    var isSelected = false
    var isExpanded = false
}
