/*
 * Lists five attachment sources: camera, system camera, browsing, and browsing combined with
 * either camera.
 */
package com.seldezo.ui

enum class AttachmentSource {
    CAMERA,
    SYSTEM_CAMERA,
    BROWSE,
    BROWSE_AND_CAMERA,
    BROWSE_AND_EXTERNAL_CAMERA
}
