package com.seldezo.core

import com.seldezo.ui.SeldezoActivity

/**
 * How a sign-in was started (link, QR code), under the name the sign-in code imports.
 */
typealias SignInType = SeldezoActivity.SignInType
