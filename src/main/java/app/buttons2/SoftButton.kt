package app.buttons2

/**
 * An on-screen (soft) button whose SOS press is handled like a software button's.
 */
interface SoftButton : SoftwareButton
