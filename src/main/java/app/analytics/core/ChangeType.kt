package app.analytics.core

enum class ChangeType(val value: String) {
    ADD("add");
}
