package app.request;

import app.util2.SortedObjectList;
import events.Event;

/**
 * A request carrying an account list.
 * */
public final class AccountRequest extends Event {

   /**
    * Public and mutable, so holders may replace the list after construction.
    */
   public SortedObjectList account;
    public AccountRequest(SortedObjectList account)
    {
        super(14);
        this.account = account;
    }
}
