/*
 * Keeps a local copy of node positions and velocities for a Compose graph view and shares it with
 * background loops that run on the io context. Caller-supplied stateNodes, coordinates and
 * velocities are copied into engineCoords and engineVels under stateMutex, and mapVersion goes up
 * after each rewrite; the engine loop, the coordinate reporter and the watch poller are handed the
 * same mutex and maps. Snapshots sent back through onCoordinatesUpdate are remembered in
 * lastEmittedCoords, so when the caller passes that snapshot back in, re-seeding is skipped.
 * Pointer positions become graph space by subtracting half the layout size and dividing by zoom,
 * and hitTest then finds the node under that point. Group hulls are resubmitted on a timer to a
 * controller started in its own scope.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.engine.impl.ultra.UltraFastEngine
import com.brirato.dataviz.core.graph.hull.GroupHullController
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import com.brirato.gesture.PointerRequisite
import com.brirato.gesture.detectPointerTransformGestures
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A real-time interactive force-directed graph.
 *
 * [watchNodeId] — externally controls the "follow this node" feature.
 *
 * [consume] — forwarded to the gesture detector; controls whether the graph canvas
 * consumes the pointer events it handles (tap, drag, pan, zoom).
 */
@Composable
fun <Id, Data> Graph(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle.Default,
    settings: GraphSettings = GraphSettings.default,
    engine: IGraphEngine<Id, Data> = remember { UltraFastEngine() },
    consume: Boolean,

    userPosition: Offset,
    zoom: Float,

    atlasLayers: AtlasLayers = AtlasLayers.EMPTY,

    getIconKey: (Id, Data) -> String? = { _, _ -> null },
    getNodeGroups: (Id, Data) -> List<String> = { _, _ -> emptyList() },
    getGroupColor: (String) -> Color = { Color.Unspecified },
    getGroupName: (String) -> String = { "group label" },

    isImmediateReheatOnUpdate: Boolean = false,

    stateNodes: List<GraphNode<Id, Data>>,
    coordinates: Map<Id, Offset>,
    velocities: Map<Id, Offset>,
    connections: Map<Id, List<Id>>,
    onPanDelta: (Offset) -> Unit,
    onWatchPosition: (Offset) -> Unit,
    onZoomChange: (Boolean, Float) -> Unit,

    watchNodeId: Id? = null,
    io: CoroutineContext,

    onNodeClick: (node: GraphNode<Id, Data>) -> Unit,
    onCoordinatesUpdate: (coords: Map<Id, Offset>) -> Unit = { },
    customPopup: (@Composable (node: GraphNode<Id, Data>) -> Unit)? = null,
) {
    // Tap handling is launched from this scope onto io, so the hit test and the click callback run
    // off the gesture callback.
    val scope = rememberCoroutineScope()

    // Half the laid-out size, written by onGloballyPositioned; an 800×600 layout gives (400, 300),
    // so the view centre maps to graph origin before the camera offset.
    val centerSizeState = remember { mutableStateOf(Offset.Zero) }
    var centerSize by centerSizeState

    // The State holders are kept as well as the delegates, so handleGraphDrag can write the
    // dragged node and the hover node directly.
    val draggedNodeState = remember { mutableStateOf<DragNodeData<Id>?>(null) }
    var draggedNode: DragNodeData<Id>? by draggedNodeState
    val cursorNodeState = remember { mutableStateOf<GraphNode<Id, Data>?>(null) }
    var cursorNode: GraphNode<Id, Data>? by cursorNodeState

    // Graph-space positions keyed by node id; they are replaced only inside stateMutex in this
    // function, and the loops launched below get the same instance.
    val engineCoords = remember { HashMap<Id, Offset>() }
    val engineVels = remember { HashMap<Id, Offset>() }
    // Holds the last snapshot given to onCoordinatesUpdate (here on drag end, and by
    // reportCoordinates), so isCoordinatesEcho can recognise it when it returns as the coordinates
    // parameter.
    val lastEmittedCoords = remember { AtomicReference<Map<Id, Offset>?>(null) }
    // Stays false until the seeding effect has run once, so the first seed after mounting never
    // calls engine.nudge.
    var hasSeededThisMount by remember { mutableStateOf(false) }
    // Raised after every rewrite of the maps; GraphInternal reads the value, so the view
    // recomposes even though the HashMap instances stay the same.
    val mapVersionState = remember { mutableIntStateOf(0) }
    var mapVersion by mapVersionState
    val stateMutex = remember { Mutex() }

    // rememberUpdatedState lets the long-running coroutines and gesture lambdas read current
    // arguments without restarting their effects.
    val latestUserPositionState = rememberUpdatedState(userPosition)
    val latestUserPosition by latestUserPositionState
    val latestZoomState = rememberUpdatedState(zoom)
    val latestZoom by latestZoomState
    val latestSettingsState = rememberUpdatedState(settings)
    val latestSettings by latestSettingsState
    val latestNodesState = rememberUpdatedState(stateNodes)
    val latestNodes by latestNodesState
    val latestConnectionsState = rememberUpdatedState(connections)
    val latestConnections by latestConnectionsState
    val latestDragged = rememberUpdatedState(draggedNode)
    val latestOnWatchPosition by rememberUpdatedState(onWatchPosition)
    val latestOnCoordinatesUpdate by rememberUpdatedState(onCoordinatesUpdate)

    // ── Hull overlay controller ─────────────────────────────────────────────
    val hullController = remember { GroupHullController(io) }

    // The controller gets its own SupervisorJob scope on io rather than the composition scope;
    // GraphHullDisposable, handed both controller and scope, is the effect's disposal.
    DisposableEffect(hullController) {
        val ownScope = CoroutineScope(SupervisorJob() + io)
        hullController.start(ownScope)
        GraphHullDisposable(hullController, ownScope)
    }
    val hulls by hullController.hulls.collectAsState()

    // Group resolver stable per nodes-list identity.
    val groupResolver = remember(stateNodes) {
        { idx: Int ->
            if (idx in stateNodes.indices) {
                // Maps an engine node index back to stateNodes; an index outside the list yields
                // no groups. The lambda is rebuilt only when the stateNodes list changes.
                val n = stateNodes[idx]
                getNodeGroups(n.id, n.data)
            } else emptyList()
        }
    }

    val groupSettings = settings.groupSettings

    LaunchedEffect(engine, groupSettings, stateNodes) {
        // The engine gets the resolver only while grouping is enabled; otherwise null is passed
        // together with the settings.
        engine.setGroupData(
            if (groupSettings.enabled) groupResolver else null,
            groupSettings
        )
    }

    LaunchedEffect(hullController, engine, groupSettings, getGroupColor) {
        // With grouping disabled the effect ends at once, and it starts again only when one of its
        // keys changes.
        if (!groupSettings.enabled) return@LaunchedEffect
        while (isActive) {
            // A settled engine is polled at the slower settled interval and a running one at the
            // recompute interval, each pass submitting one hull job.
            val interval = if (engine.isAsleep()) groupSettings.hullSettledIntervalMs
                           else groupSettings.hullRecomputeIntervalMs
            hullController.submit(engine, getGroupName, getGroupColor, groupSettings)
            delay(interval)
        }
    }

    LaunchedEffect(stateNodes, coordinates, velocities) {
        // An empty node list clears both maps and still counts as the first seed.
        if (stateNodes.isEmpty()) {
            stateMutex.withLock {
                engineCoords.clear()
                engineVels.clear()
                mapVersion++
            }
            hasSeededThisMount = true
            return@LaunchedEffect
        }

        // A snapshot this view emitted itself is not copied back, which would otherwise feed the
        // engine its own output.
        if (isCoordinatesEcho(coordinates, lastEmittedCoords.get())) {
            hasSeededThisMount = true
            return@LaunchedEffect
        }

        var changedAnything = false
        stateMutex.withLock {
            val newIds = stateNodes.map { it.id }.toHashSet()
            // Ids missing from the new node list are dropped from both maps before the remaining
            // nodes are written.
            engineCoords.keys.retainAll(newIds)
            engineVels.keys.retainAll(newIds)

            stateNodes.forEach { node ->
                val target = coordinates[node.id] ?: Offset.Zero
                val prev = engineCoords[node.id]
                // Movement up to 0.05 on both axes is ignored: previous x 10.00 against target
                // 10.04 is no change, 10.06 is. A node with no entry in coordinates is seeded at
                // Offset.Zero.
                if (prev == null || abs(prev.x - target.x) > 0.05f || abs(prev.y - target.y) > 0.05f) {
                    changedAnything = true
                }
                engineCoords[node.id] = target
                engineVels[node.id] = velocities[node.id] ?: Offset.Zero
            }
            mapVersion++
        }

        // Only real movement after the first seed wakes the engine; the initial load does not.
        if (changedAnything && hasSeededThisMount) engine.nudge()
        hasSeededThisMount = true
    }

    // Changing watchNodeId cancels this effect along with its child poller and starts a new one;
    // null leaves no poller running.
    LaunchedEffect(watchNodeId) {
        if (watchNodeId != null) {
            launch(io) {
                // Poll the watched node's engine position and report it.
                // Polls about every 16 ms; nothing is reported until the watched id has an
                // engine coordinate.
                watchNodePosition(stateMutex, engineCoords, watchNodeId) { latestOnWatchPosition(it) }
            }
        }
    }

    // Toggling this flag adds or removes the effect, so the reheat effect is restarted whenever
    // the flag turns on.
    if (isImmediateReheatOnUpdate) {
        LaunchedEffect(stateNodes, connections, settings.view) { engine.reheat() }
    }

    // The loop restarts only when the engine or frame target changes; other settings, nodes,
    // connections and drag state reach it through the State holders.
    val targetFrameMs = latestSettings.view.targetFrameMs
    LaunchedEffect(engine, targetFrameMs) {
        launch(io) {
            runGraphLoop(
                engine = engine,
                stateMutex = stateMutex,
                latestNodes = latestNodesState,
                latestConnections = latestConnectionsState,
                latestDragged = latestDragged,
                engineCoords = engineCoords,
                engineVels = engineVels,
                latestSettings = latestSettingsState,
                mapVersion = mapVersionState
            )
        }
    }

    // Keyed on Unit, this runs once per mount, so the reporter keeps the engine from the first
    // composition even if a different engine is passed later.
    LaunchedEffect(Unit) {
        launch(io) {
            reportCoordinates(
                engine = engine,
                stateMutex = stateMutex,
                latestDragged = latestDragged,
                engineCoords = engineCoords,
                lastEmittedCoords = lastEmittedCoords,
                onCoordinatesUpdate = { latestOnCoordinatesUpdate(it) }
            )
        }
    }

    // When a drag ends, a copy of the final positions is recorded as the last emission and
    // reported, so later engine writes do not change the emitted map. It also runs at mount with
    // null, reporting only if the map already has entries.
    LaunchedEffect(draggedNode) {
        if (draggedNode == null) {
            stateMutex.withLock {
                if (engineCoords.isNotEmpty()) {
                    val final = HashMap(engineCoords)
                    lastEmittedCoords.set(final)
                    onCoordinatesUpdate(final)
                }
            }
        }
    }

    // ─── Hit test ─────────────────────────────────────────────────────────────

    fun hitTest(tap: Offset): GraphNode<Id, Data>? {
        // Local wrapper so the gesture lambdas can pass only the tap; camera, settings, nodes and
        // connections come from the State holders.
        return hitTest(latestUserPositionState, latestSettingsState, latestNodesState, engineCoords, latestConnectionsState, tap)
    }

    val graphModifier = modifier
        .fillMaxSize()
        .onGloballyPositioned {
            centerSize = Offset(it.size.width.toFloat() / 2, it.size.height.toFloat() / 2)
        }
        .pointerInput(watchNodeId) {
            // The block is keyed on watchNodeId because onZoom reads it directly; the other values
            // it uses are read through State.
            detectPointerTransformGestures(
                numberOfPointers = 0,
                requisite = PointerRequisite.GreaterThan,
                consume = consume,
                onTap = { tap ->
                    scope.launch(io) {
                        handleGraphTap(
                            tap, onNodeClick, centerSizeState, latestZoomState, latestUserPositionState,
                            latestSettingsState, latestNodesState, engineCoords, latestConnectionsState
                        )
                    }
                },
                onMoveCursor = { tap: Offset ->
                    // A dragged node follows the pointer; otherwise the node under it becomes the hover target.
                    // The hover target is frozen while a node is being dragged.
                    handleGraphDrag(
                        tap, centerSizeState, latestZoomState, draggedNodeState, latestUserPositionState,
                        latestSettingsState, latestNodesState, engineCoords, latestConnectionsState, cursorNodeState
                    )
                },
                onMouseScrollChange = { offset: Offset ->
                    if (offset.y != 0f) onZoomChange(false, offset.y)
                },
                onDragStart = { change ->
                    val tap = (change.position - centerSize) / latestZoom
                    val hit = hitTest(tap)
                    if (hit != null) draggedNode = DragNodeData(hit.id, tap - latestUserPosition)
                },
                onZoom = { centroid, pan, zoomChange, rotation, _, pointerList ->
                    // Pan and zoom only when no node is being dragged with a single pointer
                    if (draggedNode == null || pointerList.size != 1) {
                        // A single pointer pans only when no node is followed; while following,
                        // the camera is driven by the watch position instead.
                        if (watchNodeId == null && pointerList.size == 1) onPanDelta(pan)
                        // Zoom needs exactly two pointers and a scale factor other than 1.
                        if (pointerList.size == 2 && zoomChange != 1f) onZoomChange(true, zoomChange)
                    }
                },
                onDragCancel = { draggedNode = null },
                onDragEnd = { draggedNode = null }
            )
        }
        .clip(RoundedCornerShape(0.dp))

    // The renderer gets the shared position map plus mapVersion, and only the ids of the dragged
    // and hovered nodes.
    GraphInternal(
        modifier = graphModifier,
        stateNodes = latestNodes,
        connections = latestConnections,
        engineCoords = engineCoords,
        mapVersion = mapVersion,
        draggedNode = draggedNode?.id,
        cursorNode = cursorNode?.id,
        textStyle = textStyle,
        watchNodeId = watchNodeId,
        userPosition = userPosition,
        zoom = zoom,
        settings = settings,
        getIconKey = getIconKey,
        atlasLayers = atlasLayers,
        hulls = hulls,
        groupSettings = groupSettings,
        customPopup = customPopup
    )
}

/**
 * Returns the topmost [GraphNode] whose circle bounding-box and radius check
 * contain [tap], or `null` if no node is near the tap.
 *
 * Iterates the nodes in **reverse** so nodes rendered on top win over those below.
 */
internal fun <Id, Data> hitTest(
    latestUserPositionState: State<Offset>,
    latestSettingsState: State<GraphSettings>,
    latestNodesState: State<List<GraphNode<Id, Data>>>,
    engineCoords: HashMap<Id, Offset>,
    latestConnectionsState: State<Map<Id, List<Id>>>,
    tap: Offset,
): GraphNode<Id, Data>? {
    val latestUserPosition by latestUserPositionState
    val latestSettings by latestSettingsState
    val latestNodes by latestNodesState
    val latestConnections by latestConnectionsState
    val cameraOffset = latestUserPosition
    val baseCircleSize = latestSettings.view.circleSize
    val multiplier = latestSettings.view.circleSizeMultiplier
    // Later list entries are tested first; reversed() makes a copy, so the loop does not see later
    // changes to the list.
    for (candidate in latestNodes.reversed()) {
        val worldPos = engineCoords[candidate.id] ?: continue
        // A node with no entry in connections is sized as if it had one connection.
        val conCount = latestConnections[candidate.id]?.size ?: 1
        val radius = GraphNode.getCircleSize(
            baseThreshold = baseCircleSize,
            connectionsCount = conCount,
            multiplier = multiplier
        )

        // The tap has already been centred and divided by zoom, so only the camera offset is added
        // here.
        val screenPos = worldPos + cameraOffset

        // Fast axis-aligned bounding-box rejection before the exact circle check.
        val dx = tap.x - screenPos.x
        val dy = tap.y - screenPos.y
        if (abs(dx) > radius || abs(dy) > radius) continue
        // Example: world (50, 0) plus camera (10, 0) gives (60, 0); a tap at (63, 4) with radius 5
        // gives 9 + 16 = 25 ≤ 25, a hit.
        if (dx * dx + dy * dy <= radius * radius) return candidate
    }
    return null
}

/** True when [incoming] and [emitted] are effectively the same snapshot. */
private fun <Id> isCoordinatesEcho(incoming: Map<Id, Offset>, emitted: Map<Id, Offset>?): Boolean {
    // Until something has been emitted, no incoming map can be an echo.
    if (emitted == null) return false
    /*
     * Fast paths first.
     * 1) The very same map instance that was emitted means feedback —> re-seed skipped.
     */
    if (incoming === emitted) return true

    /*
     * 2) Small-drift equality:
     *    Size mismatch means it cannot be an echo.
     */
    if (incoming.size != emitted.size) return false

    /*
     * All incoming ids must be present in the emitted snapshot,
     * each within half a pixel on both axes.
     */
    for ((id, coord) in incoming) {
        // An id absent from the emitted snapshot means the maps differ in content even at equal
        // size.
        val expected = emitted[id] ?: return false
        // Each axis may drift by up to 0.5: x 100.0 against 100.4 still matches, 100.6 does not.
        if (abs(coord.x - expected.x) > 0.5f || abs(coord.y - expected.y) > 0.5f) return false
    }
    return true
}
