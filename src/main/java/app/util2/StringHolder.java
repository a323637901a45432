/*
 * Wraps one mutable String, null until it is set.
 */
package app.util2;

public final class StringHolder {

    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

}
