package com.seldezo.platform.buttons

import android.os.Build

/**
 * Detects the S700A by its build brand.
 */
object S700Detector {

    /**
     * Exact, case-sensitive match on the build brand, read on every access.
     */
    val isS700A: Boolean
        get() = Build.BRAND == "S700A"
}
