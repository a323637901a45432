/*
 * Contract for turning a stored value into display text, plus the text shown when no value is set.
 */
package app.profile;

public interface ValueFormatter {
    String format(String value);
    String getNotSetLabel();
}
