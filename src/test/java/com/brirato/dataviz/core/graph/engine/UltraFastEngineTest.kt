/*
 * Checks UltraFastEngine end to end on four nodes that all start at the origin. Each test runs
 * `step` repeatedly with default view settings and then inspects coords, vels and `isAsleep`.
 */
package com.brirato.dataviz.core.graph.engine

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.impl.ultra.UltraFastEngine
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.ViewSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UltraFastEngineTest {
    /**
     * JUnit 5 creates a new instance for each test, so every test starts with a fresh engine,
     * coords and vels.
     */
    private val engine = UltraFastEngine<Int, String>()
    private val nodes = List(4) { GraphNode(it, "node $it") }
    private val coords = HashMap(nodes.associate { it.id to Offset.Zero })
    private val vels = HashMap<Int, Offset>()

    private fun run(steps: Int, connections: Map<Int, List<Int>> = emptyMap(), dragged: DragNodeData<Int>? = null) =
        repeat(steps) { engine.step(nodes, connections, ViewSettings(), coords, vels, dragged) }

    @Test
    fun `nodes all at the origin spread to finite, distinct positions`() {
        // Three steps from the shared start position exercise the spiral fallback for every pair.
        run(3)
        assertTrue(coords.values.all { it.x.isFinite() && it.y.isFinite() })
        for (a in nodes) for (b in nodes) if (a != b) assertTrue((coords[a.id]!! - coords[b.id]!!).getDistance() > 1f)
    }

    @Test
    fun `connected nodes settle nearer each other than unconnected ones`() {
        run(400, mapOf(0 to listOf(1), 2 to listOf(3)))
        fun distance(a: Int, b: Int) = (coords[a]!! - coords[b]!!).getDistance()
        assertTrue(distance(0, 1) < distance(0, 2))
        assertTrue(distance(2, 3) < distance(1, 3))
    }

    @Test
    fun `the engine falls asleep, and reheat and a drag wake it`() {
        // 1000 steps is well past the 259 it takes heat to cool from 1 to below 0.02.
        run(1000)
        assertTrue(engine.isAsleep())
        // One dragged step marks dragging and keeps heat at 0.5 or more.
        run(1, dragged = DragNodeData(0, Offset(5f, 5f)))
        assertFalse(engine.isAsleep())
        run(1000)
        engine.reheat()
        assertFalse(engine.isAsleep())
    }

    @Test
    fun `a dragged node stays at its offset`() {
        val held = Offset(120f, -40f)
        // Node 0 is pulled by three springs, yet it must stay exactly at held with zero velocity.
        run(50, mapOf(0 to listOf(1, 2, 3)), DragNodeData(0, held))
        assertEquals(held, coords[0])
        assertEquals(Offset.Zero, vels[0])
    }
}
