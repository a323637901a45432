/*
 * Marks a Declaration as root when it has no parent.
 */
package app.reflect

import app.types.Declaration

internal fun Declaration.isRoot() = (parent == null)
