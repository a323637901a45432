package app.profile;

import app.core2.AppState;
import app.contacts.model.ChannelType;
import app.language.TextFormatter;

/**
 * Channel types in code order (open, broadcast, protected, protected+): the index is the type's
 * code. Other indexes give -1 and no text.
 */
public final class ChannelTypeOptions implements OptionSource {
    @Override
    public final int toIndex(int value) {
        return value >= 0 && value < getCount() ? value : -1;
    }

    @Override
    public final int toValue(int index) {
        return index >= 0 && index < getCount() ? ChannelType.values()[index].getCode() : -1;
    }

    @Override
    public final int getCount() {
        return ChannelType.values().length;
    }

    @Override
    public final CharSequence getDescription(int index) {
        if (index < 0 || index >= getCount()) {
            return null;
        }
        TextFormatter formatter = AppState.getLanguageManager();
        return formatter.lookupString("profile_channel_type_" + ChannelType.values()[index].name().toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public final CharSequence getLabel(int index) {
        if (index < 0 || index >= getCount()) {
            return null;
        }
        TextFormatter formatter = AppState.getLanguageManager();
        return formatter.lookupString("profile_channel_type_" + ChannelType.values()[index].name().toLowerCase(java.util.Locale.ROOT) + "_info");
    }
}
