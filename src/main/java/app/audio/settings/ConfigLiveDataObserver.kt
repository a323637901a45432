/*
 * LiveData observer that converts each emitted value and writes it into a setting entry, but skips
 * the write when the entry is locked or already holds an equal value.
 */
package app.audio.settings

import androidx.lifecycle.Observer
import app.settings2.SettingEntry

class ConfigLiveDataObserver<TLiveData, TConfigEntry>(val convertLiveData: (value: TLiveData) -> TConfigEntry, val configEntry: SettingEntry<TConfigEntry>) : Observer<TLiveData>
{
	override fun onChanged(value: TLiveData)
	{
		val convertedValue = convertLiveData(value)
		if (!configEntry.isLocked() && configEntry.value != convertedValue)
		{
			configEntry.value = convertedValue
		}
	}
}
