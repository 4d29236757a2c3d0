/*
 * Picks the Consumer theme variant that matches the light or dark setting.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import com.lanrinex.pocid.R

@SuppressLint("Registered")
open class ConsumerSeldezoActivity : SeldezoActivity() {
    override fun getThemeResId(): Int {
        return if (isLightTheme()) R.style.Consumer_White else R.style.Consumer_Black
    }
}
