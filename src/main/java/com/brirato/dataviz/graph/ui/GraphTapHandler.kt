/*
 * Converts a tap into world coordinates with the same center-and-zoom formula as the drag handler.
 * It calls onNodeClick only if hitTest finds a node there.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import java.util.HashMap

// Traduce un tap del usuario a coordenadas de mundo y delega en hitTest.
internal fun <Id, Data> handleGraphTap(
    position: Offset,
    onNodeClick: (GraphNode<Id, Data>) -> Unit,
    centerSizeState: MutableState<Offset>,
    latestZoom: State<Float>,
    latestUserPosition: State<Offset>,
    latestSettings: State<GraphSettings>,
    latestNodes: State<List<GraphNode<Id, Data>>>,
    engineCoords: HashMap<Id, Offset>,
    latestConnections: State<Map<Id, List<Id>>>,
) {
    val s = latestZoom.value
    // For example, position (250,150), center (200,100) and zoom 0.5 give world (100,100).
    val worldOffset = (position - centerSizeState.value) / s
    val hitNode = hitTest(
        latestUserPosition, latestSettings, latestNodes, engineCoords,
        latestConnections, worldOffset
    )
    // A tap that hits no node triggers no callback.
    hitNode?.let { onNodeClick(it) }
}
