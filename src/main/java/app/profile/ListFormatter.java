/*
 * Contract for sorting an array of codes and formatting one value for display.
 */
package app.profile;

public interface ListFormatter {
    void sort(String[] codes);
    String format(String value);
}
