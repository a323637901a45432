/*
 * Turns stored strings into typed values. Null or empty input, unparseable numbers and FILE give
 * null, and BOOL is true only for "true", ignoring case.
 */
package app.exported

object ValueTypeParser {

    fun parse(type: ExportedValueType, value: String?): Any? {
        if (value == null || value.isEmpty()) return null
        return when (type) {
            ExportedValueType.STRING -> value
            ExportedValueType.INT -> value.toIntOrNull()
            ExportedValueType.LONG -> value.toLongOrNull()
            ExportedValueType.BOOL -> value.toBoolean()
            ExportedValueType.DOUBLE -> value.toDoubleOrNull()
            ExportedValueType.FILE -> null
        }
    }
}
