/*
 * Lists the tint styles that Icons turns into colours and IconThemeResolver shifts between shades:
 * theme-following defaults with inverses, fixed white, black, dark and light tints, and six colour
 * families, each with base, dark and light shades.
 */
package app.icons

enum class IconTint {
    DEFAULT,
    DEFAULT_INVERSE,
    DEFAULT_PRIMARY,
    DEFAULT_PRIMARY_INVERSE,
    DEFAULT_SECONDARY,
    DEFAULT_SECONDARY_INVERSE,
    DEFAULT_PASTEL,
    APPBAR,
    APPBAR_INVERSE,
    WHITE,
    BLACK,
    WHITE_WITH_SHADOW,
    BLACK_WITH_GLOW,
    DARK,
    LIGHT,
    DARK_SECONDARY,
    LIGHT_SECONDARY,
    ORANGE,
    ORANGE_DARK,
    ORANGE_LIGHT,
    GREEN,
    GREEN_DARK,
    GREEN_LIGHT,
    TEAL,
    TEAL_DARK,
    TEAL_LIGHT,
    BLUE,
    BLUE_DARK,
    BLUE_LIGHT,
    GREY,
    GREY_DARK,
    GREY_LIGHT,
    RED,
    RED_DARK,
    RED_LIGHT
}
