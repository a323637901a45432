/*
 * Holds one app bar entry and compares entries by id, mode and text and icon without regard to
 * letter case. buttonEvents is left out of both equals and hashCode, so two items that differ only
 * in their handlers are equal.
 */
package com.seldezo.ui

import app.util2.StringUtils

class AppBarItem(
    val id: Int,
    val text: String?,
    val mode: Int,
    val icon: String?,
    val buttonEvents: AppBarButtonEvents?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppBarItem) return false
        return id == other.id &&
                StringUtils.compareIgnoreCase(text, other.text) == 0 &&
                mode == other.mode &&
                StringUtils.compareIgnoreCase(icon, other.icon) == 0
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + caseInsensitiveHash(text)
        result = 31 * result + mode
        result = 31 * result + caseInsensitiveHash(icon)
        return result
    }

    /**
     * Passes each char through upper case and then lower case, so strings that differ only in case
     * hash alike. For "ab", h = 31*97 + 98 = 3105, and a null string yields 0.
     */
    private fun caseInsensitiveHash(s: String?): Int {
        if (s == null) return 0
        var h = 0
        for (c in s) h = 31 * h + Character.toLowerCase(Character.toUpperCase(c)).code
        return h
    }

    override fun toString(): String {
        return "AppBarItem(id=$id, text=$text, mode=$mode, icon=$icon, buttonEvents=$buttonEvents)"
    }
}
