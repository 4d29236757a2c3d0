/*
 * Runnable that calls animateOut on the header when run.
 */
package com.seldezo.ui

class StickyHeaderRefreshTask(private val header: StickyHeaderLayout) : Runnable {
    override fun run() {
        header.animateOut()
    }
}
