/*
 * Three content loading modes, each overriding toString to return a lowercase, readable label.
 */
package app.core2

enum class ContentLoadMode {
    IMMEDIATE {
        override fun toString(): String {
            return "immediate"
        }
    },

    ONDEMAND {
        override fun toString(): String {
            return "on demand"
        }
    },

    HQ {
        override fun toString(): String {
            return "high qiality"
        }
    }
}
