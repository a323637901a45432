/*
 * Declares a key control that can be switched on or off and released.
 */
package privaren

interface KeyControl {

    fun activate()

    fun deactivate()

    fun release()

}
