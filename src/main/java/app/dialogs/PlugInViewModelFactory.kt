/*
 * Builds view models by reflection: create needs the requested class to have a public constructor
 * taking PlugInEnvironment and Bundle, and passes it the stored environment and extras.
 */
package app.dialogs

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.seldezo.plugins.PlugInEnvironment

class PlugInViewModelFactory(private val environment: PlugInEnvironment, private val extras: Bundle?) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return modelClass.getConstructor(PlugInEnvironment::class.java, Bundle::class.java).newInstance(environment, extras)
    }
}
