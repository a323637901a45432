/*
 * Each mode carries an integer code, and fromCode maps 0 to 3 back to modes. Any other code,
 * including -1, yields NONE, so every mode round-trips.
 */
package app.buttons

enum class TalkMode {

	NONE {
		override val code: Int
			get() = -1
	},
	HOLD_TO_TALK {
		override val code: Int
			get() = 0
	},
	TOGGLE {
		override val code: Int
			get() = 1
	},
	SPECIAL {
		override val code: Int
			get() = 2
	},
	DISABLED {
		override val code: Int
			get() = 3
	};

	abstract val code: Int

	companion object {
		@JvmStatic
		fun fromCode(code: Int): TalkMode {
			return when (code) {
				0 -> HOLD_TO_TALK
				1 -> TOGGLE
				2 -> SPECIAL
				3 -> DISABLED
				else -> NONE
			}
		}
	}
}
