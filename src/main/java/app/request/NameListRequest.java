package app.request;

import androidx.annotation.NonNull;
import events.Event;
import java.util.List;

/**
 * A request carrying a list of names.
 * */
public final class NameListRequest extends Event {

    /**
     * List of names.
     * */
    @NonNull
   private final List<String> names;

    public NameListRequest(final @NonNull List<String> names_) {
        super(113);
        // The list is stored by reference, so later changes by the caller show through getNames.
        names = names_;
    }

    /**
     * Gets the list of names.
     * */
    @NonNull public final List<String> getNames() {
        return names;
    }
  }
