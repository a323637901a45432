package com.seldezo.ui.camera.cropping;

/**
 * Size limits of the crop window: the smallest window on screen, and the smallest and largest
 * result in picture pixels.
 */
final class CropImageOptions {
    float minCropWindowWidth = 120;
    float minCropWindowHeight = 120;
    float minCropResultWidth = 40;
    float minCropResultHeight = 40;
    float maxCropResultWidth = 99999;
    float maxCropResultHeight = 99999;
}
