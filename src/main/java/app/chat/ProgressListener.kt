/*
 * A setting entry that is also told when some work starts and finishes.
 */
package app.chat

import app.settings2.SettingEntry

interface ProgressListener <T> : SettingEntry<T> {
    fun onFinished()
    fun onStarted()
}
