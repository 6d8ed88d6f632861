/*
 * Paints one frame of the graph from the engine's shared coordinate map: hulls first, then
 * connections, then nodes with their icons, so nodes lie on top. Every world point goes through
 * the same screen mapping, which pans by userPosition and then scales by zoom about the centre of
 * the available space. The hovered node's popup is composed outside the Canvas and placed with the
 * same mapping and radius.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.brirato.dataviz.core.graph.hull.GroupHull
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import kotlin.math.roundToInt

/**
 * Node fill colours by state; the `when` in the node loop decides which one wins.
 */
internal val NodeColor = Color(0xFF1E88E5)
internal val DraggedNodeColor = Color(0xFFE53935)
internal val HoveredNodeColor = Color(0xFFFFB300)
internal val WatchedNodeColor = Color(0xFF43A047)
private val EdgeColor = Color(0xFF9E9E9E)

/**
 * Draws the hulls, connections and nodes at screen = centre + (world + [userPosition]) × [zoom],
 * and a popup beside the hovered node. [engineCoords] is mutated in place on another thread and
 * read at draw time; [mapVersion] changes with every commit to it.
 */
@Composable
internal fun <Id, Data> GraphInternal(
    modifier: Modifier,
    stateNodes: List<GraphNode<Id, Data>>,
    connections: Map<Id, List<Id>>,
    engineCoords: HashMap<Id, Offset>,
    mapVersion: Int,
    draggedNode: Id?,
    cursorNode: Id?,
    textStyle: TextStyle,
    watchNodeId: Id?,
    userPosition: Offset,
    zoom: Float,
    settings: GraphSettings,
    getIconKey: (Id, Data) -> String?,
    atlasLayers: AtlasLayers,
    hulls: List<GroupHull>,
    groupSettings: GroupSettings,
    customPopup: (@Composable (node: GraphNode<Id, Data>) -> Unit)?,
) {
    val textMeasurer = rememberTextMeasurer()
    val view = settings.view
    // A node with no entry in connections is sized as if it had one. With the defaults, four
    // neighbours give 10 + 4 × √4 = 18, times zoom.
    fun radius(id: Id) =
        GraphNode.getCircleSize(view.circleSize, connections[id]?.size ?: 1, view.circleSizeMultiplier) * zoom

    BoxWithConstraints(modifier) {
        // The centre is in pixels from the constraints, so the world origin sits mid-view when
        // there is no pan.
        val centre = Offset(constraints.maxWidth / 2f, constraints.maxHeight / 2f)
        // Example: at zoom 2 with userPosition (10, 0), world point (5, 0) lands 30 px right of
        // the centre.
        fun screen(world: Offset) = centre + (world + userPosition) * zoom

        Canvas(Modifier.fillMaxSize()) {
            // Read so that every commit to engineCoords gives a new draw lambda, and so a redraw.
            mapVersion
            // Hulls are drawn only while groups are enabled, whatever hulls holds.
            if (groupSettings.enabled) for (hull in hulls) {
                if (hull.points.isEmpty()) continue
                val path = Path()
                hull.points.forEachIndexed { i, p ->
                    val s = screen(p)
                    if (i == 0) path.moveTo(s.x, s.y) else path.lineTo(s.x, s.y)
                }
                path.close()
                drawPath(path, hull.color)
                // The label is centred above the hull's highest point on screen, with its bottom
                // edge on that point.
                val top = screen(hull.points.minBy { it.y })
                val label = textMeasurer.measure(hull.name, textStyle)
                drawText(label, topLeft = top - Offset(label.size.width / 2f, label.size.height.toFloat()))
            }
            // An edge is skipped while either end has no coordinates yet; a link listed under both
            // ends is drawn twice over the same line.
            for ((from, targets) in connections) {
                val a = engineCoords[from] ?: continue
                for (to in targets) {
                    val b = engineCoords[to] ?: continue
                    drawLine(EdgeColor, screen(a), screen(b), strokeWidth = 1.5f)
                }
            }
            for (node in stateNodes) {
                val position = screen(engineCoords[node.id] ?: continue)
                val r = radius(node.id)
                // The first match wins: dragged over hovered over watched.
                val color = when (node.id) {
                    draggedNode -> DraggedNodeColor
                    cursorNode -> HoveredNodeColor
                    watchNodeId -> WatchedNodeColor
                    else -> NodeColor
                }
                drawCircle(color, r, position)
                // A node with no icon key, or with a key the atlas lacks, shows only its circle.
                val icon = getIconKey(node.id, node.data)?.let { atlasLayers[it] } ?: continue
                // The icon is a square 1.4 times the radius on each side, centred on the node.
                val side = (r * 1.4f).roundToInt()
                drawImage(
                    icon,
                    srcSize = IntSize(icon.width, icon.height),
                    dstOffset = (position - Offset(side / 2f, side / 2f)).round(),
                    dstSize = IntSize(side, side),
                )
            }
        }

        // The popup reads engineCoords during composition, not at draw time.
        val hovered = stateNodes.firstOrNull { it.id == cursorNode }
        val hoveredAt = hovered?.let { engineCoords[it.id] }
        if (hovered != null && hoveredAt != null) {
            val r = radius(hovered.id)
            // Placed at the lower right corner of the circle's bounding box, so the popup does not
            // cover the node.
            val at = (screen(hoveredAt) + Offset(r, r)).round()
            Box(Modifier.offset { at }) {
                if (customPopup != null) customPopup(hovered)
                else BasicText(
                    hovered.data.toString(),
                    Modifier.background(Color.White).padding(4.dp),
                    style = textStyle,
                )
            }
        }
    }
}
