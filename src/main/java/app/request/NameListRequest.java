package app.request;

import annotations.NonNull2;
import events.Event;
import java.util.List;

/**
 * A request carrying a list of names.
 * */
public final class NameListRequest extends Event {

    /**
     * List of names.
     * */
    @NonNull2
   private final List<String> names;

    public NameListRequest(final @NonNull2 List<String> names_) {
        super(113);
        // The list is stored by reference, so later changes by the caller show through getNames.
        names = names_;
    }

    /**
     * Gets the list of names.
     * */
    @NonNull2 public final List<String> getNames() {
        return names;
    }
  }
