package privaren

import android.content.Context
import android.view.KeyEvent

import fa.o0
import lang.functions.l_2

/**
 * Contract for watching hardware key events on behalf of an owner.
 */
interface HardwareKeyMonitor {

    fun activate()

    fun deactivate()

    fun startListening(ownerContext: Context, ownerListener: l_2<in KeyEvent, o0>)

    fun stop()

    fun refresh()

}
