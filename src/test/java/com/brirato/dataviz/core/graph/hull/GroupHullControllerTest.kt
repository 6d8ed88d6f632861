/*
 * Runs the engine and the hull controller together. Five nodes split into groups a and b are
 * stepped apart and their positions submitted. The first non-empty hull list is then checked for
 * names, colours and containment of every member.
 */
package com.brirato.dataviz.core.graph.hull

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.brirato.dataviz.core.graph.engine.impl.ultra.UltraFastEngine
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.core.graph.model.ViewSettings
import com.brirato.dataviz.graph.ui.GraphConstantColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GroupHullControllerTest {
    @Test
    fun `submitted groups come back as named hulls around every member`() = runBlocking {
        val engine = UltraFastEngine<Int, String>()
        val nodes = List(5) { GraphNode(it, "node $it") }
        val settings = GroupSettings(enabled = true)
        // Group "b" has a single member, which must still get a shape.
        engine.setGroupData({ i -> if (i < 4) listOf("a") else listOf("b") }, settings)
        val coords = HashMap(nodes.associate { it.id to Offset.Zero })
        // Thirty steps spread the nodes from the origin; with groups enabled, each step also
        // records every group's member positions.
        repeat(30) { engine.step(nodes, emptyMap(), ViewSettings(), coords, HashMap(), null) }

        // Both the scope and the controller use Dispatchers.Default, so the hulls are computed on
        // real threads and awaited with a 5 s timeout.
        val scope = CoroutineScope(Dispatchers.Default)
        val controller = GroupHullController(Dispatchers.Default)
        controller.start(scope)
        controller.submit(engine, { "Group $it" }, { if (it == "a") Color.Red else Color.Unspecified }, settings)
        val hulls = withTimeout(5_000) { controller.hulls.first { it.isNotEmpty() } }.associateBy { it.group }
        controller.stop()
        scope.cancel()

        assertEquals(setOf("a", "b"), hulls.keys)
        assertEquals("Group a", hulls.getValue("a").name)
        assertEquals(Color.Red, hulls.getValue("a").color)
        // Group b was given Color.Unspecified, so it gets the fallback colour.
        assertEquals(GraphConstantColor("b"), hulls.getValue("b").color)
        // No step runs after the submit, so `getGroupPositions` still holds the positions the
        // hulls were built from.
        for ((group, members) in engine.getGroupPositions()) {
            val polygon = hulls.getValue(group).points
            // The hull runs counter-clockwise, so a member strictly inside lies to the left of
            // every edge and gives a positive cross product; the default padding of 28 keeps
            // members off the edges.
            for (p in members) assertTrue(polygon.indices.all { i ->
                val a = polygon[i]
                val b = polygon[(i + 1) % polygon.size]
                (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x) > 0
            }, "$p outside the hull of $group")
        }
    }
}
