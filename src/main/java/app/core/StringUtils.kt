/*
 * Small string helpers are exposed as static methods for Java callers, and most of them delegate
 * to one shared Helper instance. They cover zero-padded binary text for a byte, UTF-8 decoding of
 * concatenated byte chunks, and readable text for arrays, collections and maps. They also cover
 * null-or-empty checks and a loose email shape test.
 */
package app.core

object StringUtils
{
    private val helper = Helper()

    // Masking to 0..255 keeps the digits to at most eight, and the prefix pads them to exactly
    // eight. For 5, the digits 101 become 00000101, and -1 gives 11111111.
    @JvmStatic
    fun toBinaryByte( b: Int ) = ( b and 0xff ).toString( 2 ).let { "00000000".substring( 0, 8 - it.length ) + it }

    @JvmStatic
    fun decodeToString( buffer: Array<ByteArray>? ) = helper.decodeBytesToString( buffer )
    @JvmStatic
    fun toDisplayString( obj: Any? ) = helper.toDisplayString( obj )

    @JvmStatic
    fun isNullOrEmpty( input: CharSequence? ) = helper.nullIfEmpty( input ) == null
    @JvmStatic
    fun <T : CharSequence> nullIfEmpty( input: T? ) = helper.nullIfEmpty( input )
    @JvmStatic
    fun isEmailAddress( emailAddress: String? ) = helper.isValidEmail( emailAddress )

    internal class Helper
    {
        // Null input gives null, and a null result from ByteArrayUtils.concat also comes through
        // as null.
        fun decodeBytesToString( buffer: Array<ByteArray>? ) = buffer?.let { ByteArrayUtils.concat( it )?.toString( Charsets.UTF_8 ) }

        fun <T : CharSequence> nullIfEmpty( input: T? ) = if ( input.isNullOrEmpty() ) null else input

        // Primitive arrays are listed element by element. Object arrays, collections and map
        // values recurse, so nested arrays print their contents instead of the default array
        // string.
        fun toDisplayString( obj: Any? ): String =
            when ( obj )
            {
                is BooleanArray -> obj.joinToString( ", ", "[", "]" )
                is CharArray -> obj.joinToString( ", ", "[", "]" )
                is ByteArray -> obj.joinToString( ", ", "[", "]" )
                is IntArray -> obj.joinToString( ", ", "[", "]" )
                is ShortArray -> obj.joinToString( ", ", "[", "]" )
                is LongArray -> obj.joinToString( ", ", "[", "]" )
                is FloatArray -> obj.joinToString( ", ", "[", "]" )
                is DoubleArray -> obj.joinToString( ", ", "[", "]" )
                is Array<*> -> obj.joinToString( ", ", "[", "]" ) { toDisplayString( it ) }
                is Collection<*> -> obj.joinToString( ", ", "[", "]" ) { toDisplayString( it ) }
                is Map<*, *> -> StringBuilder()
                    .let {
                        it.append( "{" )
                        for ( entry in obj )
                        {
                            // A length above one means an entry already follows the opening brace,
                            // so a separator is needed.
                            if ( it.length > 1 )
                                it.append( ", " )

                            it.append( entry.key?.toString() )
                                .append( "=" )
                                .append( toDisplayString( entry.value ) )
                        }
                        it.append( "}" )

                        it.toString()
                    }
                null -> "null"
                else -> obj.toString()
            }

        // Accepts exactly one @ that is not the first character and has non-blank text before it.
        // The trimmed domain must be non-empty and must neither start nor end with a dot.
        fun isValidEmail( emailAddress: String? ): Boolean
        {
            if ( emailAddress == null )
                return false

            var pos = emailAddress.indexOf( '@' )
            if ( pos < 1 )
                return false

            pos++
            if ( emailAddress.indexOf( '@', pos ) > 0 )
                return false

            // pos - 1 is the index of the first @, so this checks the local part. A blank one, as
            // in " @x", fails.
            if ( emailAddress.substring( 0, pos - 1 ).trim().isEmpty() )
                return false

            val domain = emailAddress.substring( pos ).trim()
            return domain.isNotEmpty() && !domain.startsWith( '.' ) && !domain.endsWith( '.' )
        }
    }
}
