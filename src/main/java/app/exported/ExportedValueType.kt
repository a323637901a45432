package app.exported

/**
 * Type of an exported value; stored by ordinal in exported_values.value_type.
 */
enum class ExportedValueType {
    STRING, INT, LONG, BOOL, DOUBLE, FILE
}
