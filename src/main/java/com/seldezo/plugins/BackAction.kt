package com.seldezo.plugins

/**
 * What back does in a plug-in activity, by position: nothing, finish the task's activities, or the
 * default back navigation.
 */
enum class BackAction {
    NONE,
    FINISH_TASK,
    DEFAULT
}
