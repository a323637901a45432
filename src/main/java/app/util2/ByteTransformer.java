/*
 * Declares a transform from bytes to bytes, for a whole array or a range.
 */
package app.util2;

public interface ByteTransformer {
    byte[] process(byte[] data);
    byte[] processRange(byte[] data, int from, int till, int done);
}
