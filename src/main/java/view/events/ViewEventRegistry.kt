/*
 * Registers one listener each for attach, layout, size and visibility events; every setter accepts
 * null.
 */
package view.events

interface ViewEventRegistry {
    fun setAttachEvents(listener: AttachListener?)
    fun setLayoutEvents(listener: LayoutListener?)
    fun setSizeEvents(listener: SizeListener?)
    fun setVisibilityEvents(listener: VisibilityListener?)
}
