/*
 * Contract for objects that can report a text description of themselves.
 */
package app.meta

interface Describable {

    fun getDescription(): String

}
