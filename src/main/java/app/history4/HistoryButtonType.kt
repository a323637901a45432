/*
 * Edit mode of the history list; NONE keeps items out of selection mode.
 */
package app.history4

enum class HistoryButtonType {
    NONE,

    SHARE,

    DELETE
}
