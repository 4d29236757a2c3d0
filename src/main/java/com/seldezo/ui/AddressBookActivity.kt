/*
 * Base activity for contact lists that owns a picture cache and a section index for the list. The
 * cache starts in onCreate and stops in onDestroy, and it is resized in onCreate and on every
 * orientation change. SectionAdapter maps section indexes to list positions and back. The reverse
 * lookup assumes the sections array is sorted by position.
 */
package com.seldezo.ui

import android.os.Bundle
import android.view.KeyEvent
import android.widget.SectionIndexer
import com.lanrinex.pocid.R
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.addressbook.PictureLoader
import app.ptt.addressbook.Contact
import app.device.ObjectComparator

abstract class AddressBookActivity : SeldezoActivity(), AddressBookItem.ContactInviteListener {

    /** Gets the picture cache. */
    protected val pictureCache: PictureLoader = PictureLoader(10)

    override fun onPortraitChanged() {
        updatePictureCacheSize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pictureCache.start()
        updatePictureCacheSize()
    }

    override fun onDestroy() {
        super.onDestroy()
        pictureCache.stop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When shouldCloseOnBack returns true, the Back key is consumed here and never reaches the
        // base class handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && shouldCloseOnBack()) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onInvite(contact: Contact) {
    }

    /**
     * Defaults to false, so Back goes to the base class unless a subclass overrides this.
     */
    protected open fun shouldCloseOnBack(): Boolean {
        return false
    }

    /** Sizes the picture cache to about two screens of contact pictures. */
    private fun updatePictureCacheSize() {
        val size = ListViews.getDimensionPixelSize(R.dimen.contact_picture_height_large)
        // Example: a picture height of 100 and a short screen side of 720 give (100 + 720 - 1) * 2
        // / 100 = 1638 / 100 = 16 entries. A non-positive height falls back to 20.
        val s = if (size > 0) (size + ImageUtils.getShortScreenSide(this) - 1) * 2 / size else 20
        pictureCache.setCacheSize(s)
    }

    /**
     * name is only a constructor parameter and is never stored; toString returns shortName, the
     * text a SectionIndexer exposes for each section.
     */
    class Section(
        name: String,
        internal val position: Int,
        private val shortName: String) {

        override fun toString(): String {
            return shortName
        }
    }

    class SectionAdapter(sections: Array<Section>) : ItemListAdapter(), SectionIndexer {

        /** A list of sections. */
        var sections: Array<Section> = sections

        /**
         * Replaces the whole array; later lookups read the new one.
         */
        fun updateSections(sections: Array<Section>) {
            this.sections = sections
        }

        override fun getPositionForSection(section: Int): Int {
            val sections = sections
            // A section index outside the array maps to position 0 instead of throwing.
            return if (section < 0 || section >= sections.size) 0 else sections[section].position
        }

        override fun getSectionForPosition(position: Int): Int {
            val sections = sections
            if (sections.isEmpty()) {
                return 0
            }
            // Example with section positions [0, 5, 12]: position 0 or less gives 0 here, and
            // position 13 gives 2 below.
            if (position <= sections[0].position) {
                return 0
            }
            if (position > sections.last().position) {
                return sections.size - 1
            }
            // Linear scan for the first section at or after position. Example: position 7 stops at
            // index 2 (position 12), and position 5 stops at index 1.
            val index = sections.indexOfFirst { comparator.compare(it, position) >= 0 }
            if (index < 1) {
                return 0
            }
            if (index > sections.size) {
                return sections.size - 1
            }
            // An exact hit keeps its index, and otherwise the position lies in the previous
            // section. Example: position 7 finds 12 at index 2, so it returns 1, while position 5
            // returns 1 directly.
            return if (sections[index].position != position) index - 1 else index
        }

        /** Returns a list of all sections. */
        override fun getSections(): Array<out Any> {
            return sections
        }

        /** Compares sections and positions by position. */
        private class SectionComparator : ObjectComparator() {
            override fun compare(obj1: Any?, obj2: Any?): Int {
                // Accepts either a Section or a raw Int, so indexOfFirst can compare a section
                // against a position; any other value counts as 0.
                val n1 = when (obj1) {
                    is Section -> obj1.position
                    is Int -> obj1
                    else -> 0
                }
                val n2 = when (obj2) {
                    is Section -> obj2.position
                    is Int -> obj2
                    else -> 0
                }
                return when {
                    n1 == n2 -> 0
                    n1 < n2 -> -1
                    else -> 1
                }
            }
        }

        /**
         * One comparator instance is reused by every getSectionForPosition call.
         */
        private val comparator =
            SectionComparator()
    }
}
