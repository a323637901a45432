package app.analytics.core

enum class PhotoSource(val value: String) {
    FROM_CAMERA("camera"),
    FROM_LIBRARY("library"),
    DELETED("deleted");
}
