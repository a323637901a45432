/*
 * A base activity for contact-list screens runs a picture loader from onCreate to onDestroy and
 * sizes its cache from the screen's portrait dimension on create and on each orientation change.
 * The back key goes through interceptBack, so a subclass can consume it. The private Section and
 * SectionAdapter map list positions to section headers and back through SectionIndexer, for a list
 * that jumps by section.
 */
package com.seldezo.ui

import app.addressbook.AddressBookPictureLoader
import android.os.Bundle
import android.view.KeyEvent
import android.widget.SectionIndexer
import com.ibnux.banten.R
import app.core2.ImageUtils
import app.contacts.Contact
import app.core.BaseComparator

abstract class AddressBookActivity : SeldezoActivity(), ContactListItem.InviteListener {

    @JvmField
    protected val contactsHelper: AddressBookPictureLoader = AddressBookPictureLoader()

    // Sizes the picture cache to about two screens of contact rows
    private fun updateItemsPerRow() {
        val size = UiUtils.getDimensionPixelSize(R.dimen.contact_picture_height_large)
        // With rows 100 px high and a dimension of 1920, (100 + 1920 - 1) * 2 / 100 gives 40
        // entries; a size of 0 or less falls back to 20 and so avoids dividing by zero.
        val itemsPerRow = if (size > 0) {
            (size + ImageUtils.getPortraitDisplayDimension(this) - 1) * 2 / size
        } else {
            20
        }
        this.contactsHelper.setCacheSize(itemsPerRow)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.contactsHelper.start()
        this.updateItemsPerRow()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.contactsHelper.stop()
    }

    final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys other than back, and back when interceptBack returns false, get the default
        // handling; otherwise the key counts as handled.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.interceptBack()) {
            return super.onKeyDown(keyCode, event)
        } else {
            return true
        }
    }

    override fun onInvite(contact: Contact) {}

    /**
     * Subclasses return true to consume the back key, for example to close something of their own
     * first.
     */
    protected open fun interceptBack(): Boolean = false

    override fun onOrientationChanged2() {
        this.updateItemsPerRow()
    }

    private class Section(name: String, val index: Int, private val shortName: String) {

        /**
         * getSections hands these objects out, so this short name is the text a section label
         * shows.
         */
        override fun toString(): String = shortName
    }

    private class SectionAdapter(sections: Array<Section>) : ItemListAdapter(), SectionIndexer {

        private val comparator = SectionComparator()

        private var sections = sections

        override fun getPositionForSection(sectionIndex: Int): Int {
            // An index outside the array maps to position 0 and does not throw.
            return if (sectionIndex >= 0 && sectionIndex < sections.size) sections[sectionIndex].index else 0
        }

        override fun getSectionForPosition(position: Int): Int {
            if (sections.isEmpty()) {
                return 0
            }

            // Positions at or before the first section's start belong to section 0, and positions
            // past the last start belong to the last section.
            if (position <= sections[0].index) {
                return 0
            }

            if (position > sections[sections.lastIndex].index) {
                return sections.lastIndex
            }

            // First section starting at or after the position
            var index = -1
            // With sections starting at 0, 5 and 12, position 7 stops at the section starting at
            // 12 (index 2); since 12 is not 7, the result is 1, while position 5 stops at index 1
            // and returns 1.
            for (i in sections) {
                if (comparator.compare(i, position) >= 0) {
                    index = sections.indexOf(i)
                    break
                }
            }
            if (index < 1) {
                return 0
            }

            if (index > sections.size) {
                return sections.size - 1
            }

            return if (sections[index].index != position) index - 1 else index
        }

        fun setSections(sections: Array<Section>) {
            this.sections = sections
        }

        override fun getSections(): Array<out Any> = sections

        private class SectionComparator : BaseComparator() {

            /**
             * Takes either a Section or an Int on each side; any other value counts as 0.
             */
            override fun compare(lhs: Any?, rhs: Any?): Int {
                var left = 0
                var right = 0

                if (lhs is Section) {
                    left = lhs.index
                } else if (lhs is Int) {
                    left = lhs.toInt()
                }

                if (rhs is Section) {
                    right = rhs.index
                } else if (rhs is Int) {
                    right = rhs.toInt()
                }

                return if (left == right) {
                    0
                } else if (left < right) {
                    -1
                } else {
                    1
                }
            }
        }
    }
}
