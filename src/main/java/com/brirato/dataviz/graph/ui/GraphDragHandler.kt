/*
 * Converts a pointer position into world coordinates using the canvas center and zoom. It then
 * either moves the node already being dragged, or records which node lies under the pointer via
 * hitTest, using the engine coordinates and connections.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import java.util.HashMap

// Gestiona el movimiento del puntero.
// Si hay un nodo arrastrándose actualiza su offset en draggedNodeState;
// en caso contrario actualiza el nodo bajo el cursor.
internal fun <Id, Data> handleGraphDrag(
    position: Offset,
    centerSizeState: MutableState<Offset>,
    latestZoom: State<Float>,
    draggedNodeState: MutableState<DragNodeData<Id>?>,
    latestUserPosition: State<Offset>,
    latestSettings: State<GraphSettings>,
    latestNodes: State<List<GraphNode<Id, Data>>>,
    engineCoords: HashMap<Id, Offset>,
    latestConnections: State<Map<Id, List<Id>>>,
    cursorNodeState: MutableState<GraphNode<Id, Data>?>,
) {
    val s = latestZoom.value
    // Screen to world: subtract the center, then divide by zoom, e.g. position (300,200), center
    // (200,100), zoom 2 gives (50,50).
    val worldOffset = (position - centerSizeState.value) / s
    if (draggedNodeState.value != null) {
        // The stored offset is relative to the user position, e.g. world (50,50) minus user
        // position (10,0) gives (40,50).
        draggedNodeState.value = draggedNodeState.value?.copy(offset = worldOffset - latestUserPosition.value)
    } else {
        val hitNode = hitTest(
            latestUserPosition, latestSettings, latestNodes, engineCoords,
            latestConnections, worldOffset
        )
        cursorNodeState.value = hitNode
    }
}
