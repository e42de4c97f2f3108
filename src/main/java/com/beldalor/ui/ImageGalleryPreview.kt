/*
 * Holds the gallery's image paths and the index shown first, which defaults to 0.
 */
package com.beldalor.ui

data class ImageGalleryPreview(
    val paths: List<String>,
    val initialIndex: Int = 0,
)
