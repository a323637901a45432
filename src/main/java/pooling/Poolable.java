package pooling;

/**
 * An object a Pool can keep: the free objects are chained through getNext/setNext.
 */
public interface Poolable {
    Object getNext();

    void setNext(Object next);
}
