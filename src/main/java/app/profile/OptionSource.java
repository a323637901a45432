/*
 * Contract for a fixed list of choices: index/value conversion plus per-index text.
 */
package app.profile;

public interface OptionSource {
    int getCount();

    CharSequence getDescription(int index);

    CharSequence getLabel(int index);

    int toIndex(int value);

    int toValue(int index);
}
