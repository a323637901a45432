package app.buttons2

/**
 * Marks a button binding as special: ContactBase.isSpecialItem() is true for it.
 */
interface SpecialItem
