/*
 * Tests the Graph composable headlessly by rendering it in an ImageComposeScene, feeding it
 * synthetic pointer events and recording every callback into lists that the assertions read
 * afterwards. Each test builds a scene, advances wall-clock time with frames so work on the io
 * dispatcher can land, then checks the recorded clicks, zooms, pans, watched offsets, coordinate
 * reports or sampled pixel colours. The press, move and release helpers each render frames after
 * sending their event, so a gesture has settled before the next step or assertion.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.use
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.core.graph.model.ViewSettings
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Bitmap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Drives Graph in a 400 × 400 headless scene, so world (0, 0) is at screen (200, 200). */
class GraphTest {
    /**
     * Copy-on-write lists let callbacks append while the test thread reads, since the scene is
     * given Dispatchers.Default as its io dispatcher.
     */
    private val clicks = CopyOnWriteArrayList<String>()
    private val zooms = CopyOnWriteArrayList<Pair<Boolean, Float>>()
    private val pans = CopyOnWriteArrayList<Offset>()
    private val watched = CopyOnWriteArrayList<Offset>()
    private val reports = CopyOnWriteArrayList<Map<String, Offset>>()

    // With no repulsion and no pull to the origin, unconnected nodes stay where they are seeded.
    private val still = GraphSettings(view = ViewSettings(repulsion = 0f, gravity = 0f))
    /**
     * An 8 × 8 opaque magenta bitmap is the only atlas icon, so any pixel it covers is easy to
     * tell apart from node colours.
     */
    private val magenta = Bitmap().apply { allocN32Pixels(8, 8); erase(0xFFFF00FF.toInt()) }.asComposeImageBitmap()

    /**
     * Only node "a" gets an icon. The camera sits at the origin with zoom 1, so a world point maps
     * to screen by adding (200, 200).
     */
    private fun scene(
        coordinates: Map<String, Offset>,
        settings: GraphSettings = still,
        watchNodeId: String? = null,
    ) = ImageComposeScene(400, 400) {
        Graph(
            settings = settings,
            consume = true,
            userPosition = Offset.Zero,
            zoom = 1f,
            atlasLayers = AtlasLayers(mapOf("icon" to magenta)),
            getIconKey = { id, _ -> if (id == "a") "icon" else null },
            stateNodes = coordinates.keys.map { GraphNode(it, "data of $it") },
            coordinates = coordinates,
            velocities = emptyMap(),
            connections = emptyMap(),
            onPanDelta = { pans += it },
            onWatchPosition = { watched += it },
            onZoomChange = { pinch, value -> zooms += pinch to value },
            watchNodeId = watchNodeId,
            io = Dispatchers.Default,
            onNodeClick = { clicks += it.id },
            onCoordinatesUpdate = { reports += it },
        )
    }

    /**
     * Runs for a span of time rather than a count of frames, at roughly one frame per 16 ms, so
     * 100 ms gives about six frames. This lets timed engine output be observed.
     */
    private fun ImageComposeScene.frames(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            render(System.nanoTime())
            Thread.sleep(16)
        }
    }

    /**
     * Sends a press with the primary button down, then renders for 50 ms.
     */
    private fun ImageComposeScene.press(at: Offset) = sendPointerEvent(
        PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary
    ).also { frames(50) }

    private fun ImageComposeScene.move(to: Offset, pressed: Boolean = true) =
        sendPointerEvent(PointerEventType.Move, to, buttons = PointerButtons(isPrimaryPressed = pressed)).also { frames(50) }

    /**
     * Renders for 150 ms after a release, longer than after a press or move, before the caller
     * asserts.
     */
    private fun ImageComposeScene.release(at: Offset) = sendPointerEvent(
        PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary
    ).also { frames(150) }

    @Test
    fun `a tap on a node clicks it, and a tap beside it or on empty space clicks nothing`() =
        scene(mapOf("a" to Offset.Zero)).use { scene ->
            scene.frames(100)
            // Node "a" is at world (0, 0), so screen (200, 200) is its centre.
            scene.press(Offset(200f, 200f)); scene.release(Offset(200f, 200f))
            assertEquals(listOf("a"), clicks)
            // Radius 14: (11, 11) is inside the node's box but outside its circle.
            for (at in listOf(Offset(211f, 211f), Offset(30f, 30f))) { scene.press(at); scene.release(at) }
            // (211, 211) is about 15.6 px from the centre, past the radius of 14, and (30, 30) is
            // empty space, so the click list is unchanged.
            assertEquals(listOf("a"), clicks)
        }

    @Test
    fun `a wheel turn zooms`() = scene(mapOf("a" to Offset.Zero)).use { scene ->
        scene.frames(50)
        // No frames are rendered after the scroll, so the zoom callback must fire while the event
        // is dispatched. A wheel delta of 2 arrives as a non-pinch zoom of 2.
        scene.sendPointerEvent(PointerEventType.Scroll, Offset(100f, 100f), scrollDelta = Offset(0f, 2f))
        assertEquals(listOf(false to 2f), zooms)
    }

    @Test
    fun `a drag on empty space pans by the move`() = scene(mapOf("a" to Offset.Zero)).use { scene ->
        scene.frames(50)
        scene.press(Offset(50f, 50f))
        scene.move(Offset(65f, 60f)); scene.move(Offset(80f, 70f))
        scene.release(Offset(80f, 70f))
        // The two moves are (15, 10) each, so the summed pan deltas must equal (30, 20).
        assertEquals(Offset(30f, 20f), pans.fold(Offset.Zero, Offset::plus))
        assertTrue(clicks.isEmpty())
    }

    @Test
    fun `a dragged node follows the pointer and is reported there on release`() =
        scene(mapOf("a" to Offset.Zero)).use { scene ->
            scene.frames(100)
            scene.press(Offset(200f, 200f))
            scene.move(Offset(230f, 220f)); scene.move(Offset(260f, 240f))
            scene.frames(100)
            scene.release(Offset(260f, 240f))
            // The pointer moved (60, 40) on screen from a's centre, which at zoom 1 is the same
            // world offset, allowing 1 px of slack.
            val reported = reports.last().getValue("a")
            assertTrue((reported - Offset(60f, 40f)).getDistance() < 1f, "reported at $reported")
            assertTrue(pans.isEmpty())
        }

    @Test
    fun `a watched node reports the camera offset that centres it`() =
        scene(mapOf("a" to Offset(50f, -30f)), watchNodeId = "a").use { scene ->
            scene.frames(300)
            // Node "a" is at (50, −30), so the camera offset that centres it is its negation.
            assertEquals(Offset(-50f, 30f), watched.last())
        }

    @Test
    fun `callbacks handed in after mount are the ones called`() {
        // sink is Compose state, so reassigning it recomposes the content and hands Graph lambdas
        // that capture the new list.
        var sink by mutableStateOf(CopyOnWriteArrayList<Any>())
        ImageComposeScene(400, 400) {
            val calls = sink
            Graph(
                consume = true,
                userPosition = Offset.Zero,
                zoom = 1f,
                // Two nodes on one spot keep the engine running, so coordinates are reported.
                stateNodes = listOf(GraphNode("a", "data of a"), GraphNode("b", "data of b")),
                coordinates = mapOf("a" to Offset.Zero, "b" to Offset.Zero),
                velocities = emptyMap(),
                connections = emptyMap(),
                onPanDelta = { },
                onWatchPosition = { calls += it },
                onZoomChange = { _, _ -> },
                watchNodeId = "a",
                io = Dispatchers.Default,
                onNodeClick = { },
                onCoordinatesUpdate = { calls += it },
            )
        }.use { scene ->
            scene.frames(100)
            val late = CopyOnWriteArrayList<Any>()
            sink = late
            // The wait is longer than a second, so the new lambdas get both a watch position and a
            // coordinate report.
            scene.frames(1_200)
            assertTrue(late.any { it is Offset } && late.any { it is Map<*, *> }, "$late")
        }
    }

    @Test
    fun `a running engine reports every node about once a second`() =
        scene(mapOf("a" to Offset.Zero, "b" to Offset.Zero, "c" to Offset.Zero), GraphSettings.default).use { scene ->
            scene.frames(2_500)
            // With default settings the three coincident nodes keep the engine running. About 2.5
            // s at roughly one report per second gives 2 or 3 reports, and the range allows for
            // timing slack.
            assertTrue(reports.size in 2..4, "${reports.size} reports")
            assertTrue(reports.all { it.keys == setOf("a", "b", "c") })
        }

    @Test
    fun `nodes are drawn at their screen position, icons over them, the hovered one with a popup`() =
        scene(mapOf("a" to Offset(-60f, 0f), "b" to Offset(60f, 0f))).use { scene ->
            scene.frames(100)
            var pixels = Bitmap.makeFromImage(scene.render(System.nanoTime()))
            // Node "a" is at screen (140, 200), and its magenta icon covers its centre.
            assertEquals(0xFFFF00FF.toInt(), pixels.getColor(140, 200))
            // Node "b" at screen (260, 200) has no icon, so it shows the plain node colour.
            assertEquals(NodeColor.toArgb(), pixels.getColor(260, 200))
            // A far corner with nothing drawn reads fully transparent.
            assertEquals(0, pixels.getColor(20, 20))
            // A mouse that hovers (no button) over b: b turns the hover colour and its popup shows below right.
            scene.move(Offset(255f, 195f), pressed = false)
            pixels = Bitmap.makeFromImage(scene.render(System.nanoTime()))
            assertEquals(HoveredNodeColor.toArgb(), pixels.getColor(260, 200))
            // A point 18 px right of and below b's centre must read opaque white, which is where
            // the popup is expected.
            assertEquals(0xFFFFFFFF.toInt(), pixels.getColor(278, 218))
        }
}
