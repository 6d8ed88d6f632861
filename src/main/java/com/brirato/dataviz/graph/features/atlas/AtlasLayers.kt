package com.brirato.dataviz.graph.features.atlas

import androidx.compose.ui.graphics.ImageBitmap

/** The icons nodes can show, by the key that getIconKey gives. */
class AtlasLayers(private val icons: Map<String, ImageBitmap>) {
    operator fun get(key: String): ImageBitmap? = icons[key]

    companion object {
        val EMPTY = AtlasLayers(emptyMap())
    }
}
