package com.seldezo.ui.viewpager;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Adapter of the pages a ViewPagerVertical shows, one item on each page.
 */
public abstract class ItemPagerAdapter extends PagerAdapter {
}
