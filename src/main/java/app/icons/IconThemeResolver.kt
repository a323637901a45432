/*
 * Replaces a tint from one of the six colour families (orange, green, teal, blue, grey, red) with
 * the shade of that family picked by the variant. Tints outside those families come back
 * unchanged.
 */
package app.icons

import kotlin.NoWhenBranchMatchedException as NoBranchException

import kotlin.jvm.JvmStatic

object IconThemeResolver {

    // variant 0 means none; 1, 2 and 3 select the base, dark and light shade of a colour tint
    @JvmStatic
    fun getThemeVariant(tint: IconTint?, variant: Int): IconTint? {
        if (variant == 0) {
            return null
        }
        // A null tint is accepted only with variant 0, because tint!! throws for any other
        // variant. For tints outside the families, any variant value returns the tint unchanged.
        return when (tint!!) {
            // Worked example: BLUE_LIGHT with variant 2 gives variant - 1 = 1, which picks
            // BLUE_DARK. Within a family, a variant below 1 (other than 0) or above 3 reaches else
            // and throws.
            IconTint.ORANGE, IconTint.ORANGE_DARK, IconTint.ORANGE_LIGHT -> when (variant - 1) {
                0 -> IconTint.ORANGE
                1 -> IconTint.ORANGE_DARK
                2 -> IconTint.ORANGE_LIGHT
                else -> throw NoBranchException()
            }
            IconTint.GREEN, IconTint.GREEN_DARK, IconTint.GREEN_LIGHT -> when (variant - 1) {
                0 -> IconTint.GREEN
                1 -> IconTint.GREEN_DARK
                2 -> IconTint.GREEN_LIGHT
                else -> throw NoBranchException()
            }
            IconTint.TEAL, IconTint.TEAL_DARK, IconTint.TEAL_LIGHT -> when (variant - 1) {
                0 -> IconTint.TEAL
                1 -> IconTint.TEAL_DARK
                2 -> IconTint.TEAL_LIGHT
                else -> throw NoBranchException()
            }
            IconTint.BLUE, IconTint.BLUE_DARK, IconTint.BLUE_LIGHT -> when (variant - 1) {
                0 -> IconTint.BLUE
                1 -> IconTint.BLUE_DARK
                2 -> IconTint.BLUE_LIGHT
                else -> throw NoBranchException()
            }
            IconTint.GREY, IconTint.GREY_DARK, IconTint.GREY_LIGHT -> when (variant - 1) {
                0 -> IconTint.GREY
                1 -> IconTint.GREY_DARK
                2 -> IconTint.GREY_LIGHT
                else -> throw NoBranchException()
            }
            IconTint.RED, IconTint.RED_DARK, IconTint.RED_LIGHT -> when (variant - 1) {
                0 -> IconTint.RED
                1 -> IconTint.RED_DARK
                2 -> IconTint.RED_LIGHT
                else -> throw NoBranchException()
            }
            else -> tint
        }
    }
}
