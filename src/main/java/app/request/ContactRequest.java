/*
 * Sortable request of type 1 that records which contact sent it. describe, equals and toString are
 * all built from that name.
 */
package app.request;

public final class ContactRequest extends SortableRequest {

    private String name;  // Name of the contact that sent request.

    public ContactRequest(String name, long timestamp) {
        super(1, timestamp);
        // Rejecting null here lets equals call name.equals without checking for null.
        if(name == null) {
            throw new IllegalArgumentException("Contact name can't be null");
        }
        this.name = name;
    }

    @Override
    public final String describe() {
        // Gives two lines: the word user, a newline, then the contact name.
        StringBuilder builder = new StringBuilder();
        builder.append("user").append('\n');
        builder.append(name != null ? name : "");
        return builder.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality ignores the timestamp, so two requests from one contact at different times are
        // equal.
        return obj instanceof ContactRequest && this.name.equals(((ContactRequest)obj).name);
    }

    @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Contact request").append(" from ").append(name);
    return builder.toString();
  }

  public final String getName() {
        return name;
    }
}
