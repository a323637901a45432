package app.util2

/**
 * Phone numbers as the address-book search compares them.
 */
object PhoneNumbers {
    /**
     * Only the digits, so "+1 (555) 010-99" gives "155501099" and text without digits gives "".
     */
    @JvmStatic
    fun normalizePhone(text: String): String = text.filter { it in '0'..'9' }
}
