package events;

/**
 * A message posted on the app's event bus: a type code, an optional int argument and an optional
 * object. Subclasses carry their own fields.
 */
public class Event {
    private final int type;
    /**
     * The int argument and the object the event carries; subclasses read them directly (a
     * subclass may set its own object).
     */
    protected final int b;
    protected Object c;

    public Event(int type) {
        this(type, 0, null);
    }

    public Event(int type, int arg) {
        this(type, arg, null);
    }

    public Event(int type, Object data) {
        this(type, 0, data);
    }

    public Event(int type, int arg, Object data) {
        this.type = type;
        this.b = arg;
        this.c = data;
    }

    /**
     * The event's id; a subclass may give its own type instead (getCode stays the id).
     */
    public int getType() {
        return type;
    }

    public final int getCode() {
        return type;
    }

    public final int getArg() {
        return b;
    }

    public Object getData() {
        return c;
    }

    @Override
    public String toString() {
        return "event " + type;
    }
}
