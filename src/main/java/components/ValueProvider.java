/*
 * A Provider of Object that also exposes its value through getValue.
 */
package components;

public interface ValueProvider extends Provider<Object>
{
    Object getValue();
}
