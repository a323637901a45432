/*
 * Throws IllegalStateException with a String.format message when a required condition is false.
 */
package components;

public final class Preconditions
{
    public static void checkState( boolean expression, String description, Object... descriptionArgs )
    {
        if( !expression )
        {
            throw new IllegalStateException( String.format( description, descriptionArgs ));
        }
    }
}
