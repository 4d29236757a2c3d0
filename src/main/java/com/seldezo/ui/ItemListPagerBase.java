/*
 * Pager page base with a package-visible item list and an onRefresh hook that does nothing unless
 * overridden.
 */
package com.seldezo.ui;

import com.seldezo.ui.viewpager.PagerPage;

import java.util.List;

abstract class ItemListPagerBase extends PagerPage {

    List<Object> items;

    public void onRefresh() {
        // nothing
    }

}
