package com.seldezo.ui.viewpager;

/**
 * Base of the page adapters that build each page from an item of their own list.
 */
public abstract class PagerPage extends ItemPagerAdapter {
}
