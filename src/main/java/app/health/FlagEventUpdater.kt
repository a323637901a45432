/*
 * Sets or clears the bits of a mask in a Long property of an analytics event. The property is
 * written only when that changes its value. When the property is missing, it gets the bare mask or
 * zero.
 */
package app.health

import androidx.annotation.CallSuper
import app.analytics.core.AnalyticsEvent

open class FlagEventUpdater(
    private val mask: Long,
    private val setFlag: Boolean,
    private val key: String
) : HealthAspect {
    constructor(mask: Long, setFlag: Boolean) : this(mask, setFlag, "state")

    @CallSuper
    override fun contribute(analyticsEvent: AnalyticsEvent) {
        // The safe cast gives null both when the property is absent and when it is not a Long, so
        // a value of another type is replaced.
        val value = analyticsEvent.properties[key] as? Long
        var v = value
        var changed: Boolean
        if (v == null) {
            changed = true
            v = if (setFlag) mask else 0L
        } else {
            // The test is for the whole mask. With mask 0b0110, a value of 0b0010 counts as unset:
            // setting gives 0b0110, while clearing leaves it unchanged.
            if (((v and mask) != mask && setFlag) || ((v and mask) == mask && !setFlag)) {
                v = if (setFlag) (v or mask) else (v and mask.inv())
                changed = v != value
            } else {
                changed = false
            }
        }
        if (changed) {
            analyticsEvent.withProperty(key, v)
        }
    }

    /**
     * Only mask and setFlag are compared, so updaters with different keys are equal; hashCode uses
     * the same two fields.
     */
    override fun equals(other: Any?) =
        other is FlagEventUpdater && other.mask == mask && other.setFlag == setFlag

    override fun hashCode(): Int {
        var result = mask.hashCode()
        result = 31 * result + setFlag.hashCode()
        return result
    }
}
