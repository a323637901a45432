/*
 * Describes a soft button with a type code, optional text and an optional click callback. Equality
 * and hashing cover all three fields.
 */
package app.buttons

class HardwareSoftButton(
	val buttonType: Int, val buttonText: String?,
	val clickListener: (() -> Unit)?
) {
	override fun toString(): String {
		return "HardwareSoftButton(buttonType=$buttonType, buttonText=$buttonText, clickListener=$clickListener)"
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is HardwareSoftButton) return false

		if (buttonType != other.buttonType) return false
		if (buttonText != other.buttonText) return false
		if (clickListener != other.clickListener) return false

		return true
	}

	override fun hashCode(): Int {
		// Fields are combined with the multiplier 31, so type 2 with null text and a null listener
		// gives (2*31+0)*31+0 = 1922.
		var result: Int = buttonType
		result = 31 * result + (buttonText?.hashCode() ?: 0)
		result = 31 * result + (clickListener?.hashCode() ?: 0)
		return result
	}
}
