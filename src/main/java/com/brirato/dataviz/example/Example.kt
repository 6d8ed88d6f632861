/*
 * Runs a desktop window with twelve nodes in three groups and holds all the state that Graph
 * reports back. That state covers the nodes and connections, the coordinates sent through
 * `onCoordinatesUpdate`, the pan offset, the zoom and the followed node. Each callback writes one
 * of these states, and the new values reach Graph on the next recomposition. Pressing N appends a
 * node linked to one of the first twelve.
 */
package com.brirato.dataviz.example

import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import com.brirato.dataviz.graph.ui.Graph
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Image

/**
 * A node's group is the part of its id before the dash, so these names are also id prefixes.
 */
private val groups = listOf("alpha", "beta", "gamma")

/**
 * Reads a PNG from the classpath under /icons and decodes it with Skia.
 */
private fun icon(name: String) =
    Image.makeFromEncoded(object {}.javaClass.getResourceAsStream("/icons/$name.png")!!.readBytes()).toComposeImageBitmap()

/** Adds [b] to [a]'s neighbours and [a] to [b]'s. */
private fun Map<String, List<String>>.link(a: String, b: String) =
    this + (a to (this[a].orEmpty() + b)) + (b to (this[b].orEmpty() + a))

/** A window with a dozen nodes in three groups: click a node to follow it, drag to pan, wheel to zoom, N adds a node. */
fun main() = application {
    val atlas = remember { AtlasLayers(listOf("square", "triangle", "diamond").associateWith(::icon)) }
    val iconKeys = mapOf("alpha-1" to "square", "beta-1" to "triangle", "gamma-1" to "diamond")
    // Twelve nodes, alpha-1 to gamma-4, each with a capitalised label such as "Alpha 1" as its
    // data.
    var nodes by remember {
        mutableStateOf(groups.flatMap { g -> (1..4).map { GraphNode("$g-$it", "${g.replaceFirstChar(Char::uppercase)} $it") } })
    }
    var connections by remember {
        var links = emptyMap<String, List<String>>()
        // Each group forms a star around its node 1. The three links after the loop join the
        // groups in a ring: alpha to beta, beta to gamma, gamma to alpha.
        for (g in groups) for (i in 2..4) links = links.link("$g-1", "$g-$i")
        mutableStateOf(links.link("alpha-2", "beta-2").link("beta-3", "gamma-3").link("gamma-4", "alpha-4"))
    }
    // Starts empty and is filled through `onCoordinatesUpdate`.
    var coordinates by remember { mutableStateOf(emptyMap<String, Offset>()) }
    var userPosition by remember { mutableStateOf(Offset.Zero) }
    var zoom by remember { mutableStateOf(1f) }
    var watched by remember { mutableStateOf<String?>(null) }

    // Keys other than a pressed N return false, so they go on to other handlers. With 12 nodes, N
    // adds alpha-5 linked to alpha-1, then beta-5 linked to alpha-2, then gamma-5 linked to
    // alpha-3. Because size % 3 and size / 3 + 1 differ for every count, each new id is distinct.
    Window(
        onCloseRequest = ::exitApplication,
        title = "Graph example",
        onKeyEvent = {
            if (it.type != KeyEventType.KeyDown || it.key != Key.N) return@Window false
            val target = nodes[nodes.size % 12].id
            val id = "${groups[nodes.size % 3]}-${nodes.size / 3 + 1}"
            nodes = nodes + GraphNode(id, "New ${nodes.size + 1}")
            connections = connections.link(id, target)
            println("node added: $id linked to $target")
            true
        },
    ) {
        // `getNodeGroups` puts each node in the group named by its id prefix, and gamma has no
        // colour entry, so it gets Color.Unspecified. A pan delta is divided by zoom, so at zoom 2
        // a 100 px drag adds 50 to userPosition. A wheel value of 1 multiplies zoom by 0.9 and −1
        // by 1.1, and a pinch multiplies it by its factor; all results are clamped to 0.2..5.
        // Clicking the followed node again stops following it.
        Graph(
            modifier = Modifier.background(Color(0xFFF5F5F5)),
            settings = GraphSettings(groupSettings = GroupSettings(enabled = true)),
            consume = true,
            userPosition = userPosition,
            zoom = zoom,
            atlasLayers = atlas,
            getIconKey = { id, _ -> iconKeys[id] },
            getNodeGroups = { id, _ -> listOf(id.substringBefore('-')) },
            getGroupColor = { mapOf("alpha" to Color(0x4DE53935), "beta" to Color(0x4D43A047))[it] ?: Color.Unspecified },
            getGroupName = { it.replaceFirstChar(Char::uppercase) },
            stateNodes = nodes,
            coordinates = coordinates,
            velocities = emptyMap(),
            connections = connections,
            onPanDelta = {
                userPosition += it / zoom
                println("pan: $it")
            },
            onWatchPosition = { userPosition = it },
            onZoomChange = { pinch, value ->
                zoom = (if (pinch) zoom * value else zoom * (1f - 0.1f * value)).coerceIn(0.2f, 5f)
                println("zoom: $zoom")
            },
            watchNodeId = watched,
            io = Dispatchers.IO,
            onNodeClick = { node ->
                println("node clicked: ${node.id}")
                watched = if (watched == node.id) null else node.id
                println(if (watched == null) "follow off" else "follow on: ${node.id}")
            },
            onCoordinatesUpdate = {
                coordinates = it
                println("coordinates update: ${it.size} nodes")
            },
        )
    }
}
