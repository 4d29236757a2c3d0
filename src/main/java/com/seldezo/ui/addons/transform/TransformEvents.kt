/*
 * Callbacks for how a transform run ends: cancelled, failed or completed.
 */
package com.seldezo.ui.addons.transform

interface TransformEvents {
    fun onCancelled()
    fun onFailed()
    fun onCompleted()
}
