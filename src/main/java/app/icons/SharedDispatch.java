/*
 * Static shortcut that forwards icon variant lookups to the shared IconThemeResolver instance.
 */
package app.icons;

public final class SharedDispatch {
    public static final IconThemeResolver INSTANCE = IconThemeResolver.INSTANCE;

    public static final IconTint dispatch(IconTint icon, int variant) {
        return INSTANCE.getThemeVariant(icon, variant);
    }
}
