package com.brirato.dataviz.core.graph.model

import kotlin.math.sqrt

/** A node of the graph: its [id] and the host's [data]. */
data class GraphNode<Id, Data>(val id: Id, val data: Data) {
    companion object {
        /** A node's radius: [baseThreshold], growing with the square root of its connections. */
        fun getCircleSize(baseThreshold: Float, connectionsCount: Int, multiplier: Float): Float =
            baseThreshold + multiplier * sqrt(connectionsCount.coerceAtLeast(0).toFloat())
    }
}
