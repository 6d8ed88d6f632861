/*
 * Lays out a graph by simulating forces over flat arrays. `step` copies positions into x and y by
 * list index, sums repulsion, spring, gravity and group forces into fx and fy, then integrates
 * velocities and writes every node back into coords and vels. Heat scales each move and cools by a
 * fixed factor per step, so heat starting at 1 falls below the sleep threshold after 259 steps.
 * `nudge`, `reheat` and a drag raise it again. Group membership comes from the resolver given to
 * `setGroupData`, and each step's member positions are kept for `getGroupPositions`.
 */
package com.brirato.dataviz.core.graph.engine.impl.ultra

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.core.graph.model.ViewSettings
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A force-directed engine: every pair of nodes repels, each connection pulls its two ends toward
 * a rest length, a weak pull toward the origin keeps the graph together, and group members are
 * pulled toward their group's centre. Moves are scaled by a heat that cools each step.
 */
class UltraFastEngine<Id, Data> : IGraphEngine<Id, Data> {
    @Volatile private var heat = 1f
    @Volatile private var dragging = false
    @Volatile private var groupResolver: ((Int) -> List<String>)? = null
    @Volatile private var groupSettings = GroupSettings()
    @Volatile private var groupPositions: Map<String, List<Offset>> = emptyMap()

    override fun step(
        nodes: List<GraphNode<Id, Data>>,
        connections: Map<Id, List<Id>>,
        view: ViewSettings,
        coords: MutableMap<Id, Offset>,
        vels: MutableMap<Id, Offset>,
        dragged: DragNodeData<Id>?,
    ) {
        val n = nodes.size
        // Maps each id to its list index for this step; the arrays below and the group resolver
        // both use that index.
        val index = HashMap<Id, Int>(n * 2)
        nodes.forEachIndexed { i, node -> index[node.id] = i }
        // A node with no entry in coords starts at the origin.
        val x = FloatArray(n) { coords[nodes[it].id]?.x ?: 0f }
        val y = FloatArray(n) { coords[nodes[it].id]?.y ?: 0f }
        val fx = FloatArray(n)
        val fy = FloatArray(n)

        // Each unordered pair is visited once and gets equal and opposite pushes, so this loop
        // runs n(n-1)/2 times.
        for (i in 0 until n) for (j in i + 1 until n) {
            var dx = x[i] - x[j]
            var dy = y[i] - y[j]
            var d2 = dx * dx + dy * dy
            if (d2 < MIN_DISTANCE * MIN_DISTANCE) {
                // Nodes on the same spot are pushed apart as if they stood on a sunflower spiral
                // by index, so the spread is fixed, asymmetric and never NaN.
                dx = spiral(i, ::cos) - spiral(j, ::cos)
                dy = spiral(i, ::sin) - spiral(j, ::sin)
                val scale = MIN_DISTANCE / sqrt(dx * dx + dy * dy)
                dx *= scale; dy *= scale
                d2 = MIN_DISTANCE * MIN_DISTANCE
            }
            val d = sqrt(d2)
            // With the default repulsion of 6000, nodes 100 apart push each other by 6000 / 10000
            // = 0.6, while nodes closer than MIN_DISTANCE get the full 6000, which the speed cap
            // later limits.
            val f = view.repulsion / d2
            fx[i] += dx / d * f; fy[i] += dy / d * f
            fx[j] -= dx / d * f; fy[j] -= dy / d * f
        }

        // A key or target missing from nodes is skipped, as is a self-loop; a link listed under
        // both of its ends is applied twice.
        for ((from, targets) in connections) {
            val a = index[from] ?: continue
            for (to in targets) {
                val b = index[to] ?: continue
                if (a == b) continue
                val dx = x[b] - x[a]
                val dy = y[b] - y[a]
                val d = sqrt(dx * dx + dy * dy).coerceAtLeast(MIN_DISTANCE)
                // Positive when stretched, pulling a toward b, and negative when compressed,
                // pushing them apart. With the defaults, ends 100 apart give 0.08 × (100 − 60) =
                // 3.2.
                val f = view.springStrength * (d - view.springLength)
                fx[a] += dx / d * f; fy[a] += dy / d * f
                fx[b] -= dx / d * f; fy[b] -= dy / d * f
            }
        }

        for (i in 0 until n) {
            // At x = 200 the default gravity of 0.005 pulls back by 1.
            fx[i] -= x[i] * view.gravity
            fy[i] -= y[i] * view.gravity
        }

        val groups = groupMembers(n)
        val pull = groupSettings.groupPull
        for (members in groups.values) {
            // A node in several groups is pulled toward each group's centre in turn. With
            // groupPull 0.02, a member 50 from its centre is pulled in by 1.
            val cx = members.sumOf { x[it].toDouble() }.toFloat() / members.size
            val cy = members.sumOf { y[it].toDouble() }.toFloat() / members.size
            for (i in members) {
                fx[i] += (cx - x[i]) * pull
                fy[i] += (cy - y[i]) * pull
            }
        }

        // Null when nothing is dragged or when the dragged id is not among nodes.
        val draggedIndex = dragged?.let { index[it.id] }
        for (i in 0 until n) {
            val id = nodes[i].id
            if (i == draggedIndex) {
                x[i] = dragged.offset.x; y[i] = dragged.offset.y
                vels[id] = Offset.Zero
            } else {
                val v = vels[id] ?: Offset.Zero
                // Force is added to the kept velocity before damping, so from rest a force of 10
                // gives a velocity of 8 with the default damping of 0.8.
                var vx = (v.x + fx[i]) * view.damping
                var vy = (v.y + fy[i]) * view.damping
                val speed = sqrt(vx * vx + vy * vy)
                // Caps the stored velocity at a length of 40 before heat scales the move.
                if (speed > MAX_SPEED) { vx *= MAX_SPEED / speed; vy *= MAX_SPEED / speed }
                vels[id] = Offset(vx, vy)
                // Heat scales only the move, not the stored velocity.
                x[i] += vx * heat
                y[i] += vy * heat
            }
            coords[id] = Offset(x[i], y[i])
        }

        groupPositions = groups.mapValues { (_, members) -> members.map { Offset(x[it], y[it]) } }
        dragging = draggedIndex != null
        // While dragging, heat never cools and is raised to at least DRAG_HEAT; otherwise it drops
        // by 1.5% each step.
        heat = if (dragging) maxOf(heat, DRAG_HEAT) else heat * COOLING
    }

    /** Member indices of each group, or none while groups are off. */
    private fun groupMembers(n: Int): Map<String, List<Int>> {
        val resolver = groupResolver
        // Groups are off when there is no resolver and also while the settings disable them.
        if (resolver == null || !groupSettings.enabled) return emptyMap()
        val groups = HashMap<String, MutableList<Int>>()
        // A group name that appears twice in one node's list adds that node twice.
        for (i in 0 until n) for (group in resolver(i)) groups.getOrPut(group) { ArrayList() }.add(i)
        return groups
    }

    /**
     * The index-th point of a spiral at angle index × GOLDEN_ANGLE radians and radius √(index +
     * 1).
     */
    private fun spiral(index: Int, axis: (Float) -> Float) = axis(index * GOLDEN_ANGLE) * sqrt(index + 1f)

    /**
     * Needs heat below 0.02 and no drag in the last step.
     */
    override fun isAsleep(): Boolean = heat < SLEEP_HEAT && !dragging

    override fun nudge() {
        heat = maxOf(heat, NUDGE_HEAT)
    }

    override fun reheat() {
        heat = 1f
    }

    override fun setGroupData(resolver: ((Int) -> List<String>)?, groupSettings: GroupSettings) {
        this.groupSettings = groupSettings
        groupResolver = resolver
        // Clearing the positions here means `getGroupPositions` stops returning the old groups at
        // once. Disabling groups only through the settings keeps the old positions until the next
        // step empties them.
        if (resolver == null) groupPositions = emptyMap()
    }

    override fun getGroupPositions(): Map<String, List<Offset>> = groupPositions

    private companion object {
        const val MIN_DISTANCE = 1f
        const val MAX_SPEED = 40f
        const val GOLDEN_ANGLE = 2.3999631f
        const val COOLING = 0.985f
        const val SLEEP_HEAT = 0.02f
        const val NUDGE_HEAT = 0.3f
        const val DRAG_HEAT = 0.5f
    }
}
