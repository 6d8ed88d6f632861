/*
 * Turns the member positions an engine last stepped to into padded convex outlines, off the
 * calling thread. `submit` snapshots the positions into a conflated channel, and the coroutine
 * launched by `start` takes each request in turn. Every result replaces the whole list in hulls. A
 * request submitted before `start`, or while another is being worked on, waits in the channel, but
 * only the newest waiting one survives.
 */
package com.brirato.dataviz.core.graph.hull

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.graph.ui.GraphConstantColor
import kotlin.coroutines.CoroutineContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A group's outline: a convex polygon in world coordinates around its members. */
data class GroupHull(val group: String, val name: String, val color: Color, val points: List<Offset>)

/** Computes the groups' hulls on [io] from the positions an engine last stepped to. */
class GroupHullController(private val io: CoroutineContext) {
    /**
     * A snapshot for one recomputation, with the callbacks needed to name and colour each group.
     */
    private class Request(
        val positions: Map<String, List<Offset>>,
        val getGroupName: (String) -> String,
        val getGroupColor: (String) -> Color,
        val padding: Float,
    )

    /**
     * CONFLATED lets `trySend` succeed without suspending and replaces any request not yet taken.
     */
    private val requests = Channel<Request>(Channel.CONFLATED)
    private val _hulls = MutableStateFlow<List<GroupHull>>(emptyList())
    val hulls: StateFlow<List<GroupHull>> = _hulls
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        job = scope.launch(io) {
            // Suspends until a request arrives; cancelling the job ends the loop.
            for (request in requests) {
                _hulls.value = request.positions.map { (group, members) ->
                    val color = request.getGroupColor(group).takeIf { it.isSpecified } ?: GraphConstantColor(group)
                    GroupHull(group, request.getGroupName(group), color, paddedHull(members, request.padding))
                }
            }
        }
    }

    fun stop() {
        // The channel stays open, so `start` can be called again and will pick up the latest
        // pending request.
        job?.cancel()
        job = null
    }

    /** Queues a recomputation; only the latest request waiting is kept. */
    fun submit(
        engine: IGraphEngine<*, *>,
        getGroupName: (String) -> String,
        getGroupColor: (String) -> Color,
        groupSettings: GroupSettings,
    ) {
        // Only hullPadding is read from groupSettings.
        requests.trySend(Request(engine.getGroupPositions(), getGroupName, getGroupColor, groupSettings.hullPadding))
    }

    private companion object {
        const val CORNERS = 12

        /** The convex hull of a circle of [padding] around each member, so one or two members still give a shape. */
        fun paddedHull(members: List<Offset>, padding: Float): List<Offset> = convexHull(
            members.flatMap { p ->
                List(CORNERS) { k ->
                    val a = 2 * PI * k / CORNERS
                    // CORNERS = 12 puts a point every 30°; a group with no members gives an empty
                    // hull.
                    Offset(p.x + padding * cos(a).toFloat(), p.y + padding * sin(a).toFloat())
                }
            }
        )

        /** Andrew's monotone chain; the points come back in counter-clockwise order. */
        fun convexHull(points: List<Offset>): List<Offset> {
            // Duplicate points are dropped before the chain is built, and fewer than three
            // distinct points come back unchanged.
            val sorted = points.distinct().sortedWith(compareBy({ it.x }, { it.y }))
            if (sorted.size < 3) return sorted
            fun cross(o: Offset, a: Offset, b: Offset) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
            val hull = ArrayList<Offset>()
            // Pass 0 builds the lower chain left to right and pass 1 the upper chain right to
            // left; start keeps pass 1 from popping points of the lower chain.
            for (pass in 0..1) {
                val start = hull.size
                for (p in if (pass == 0) sorted else sorted.asReversed()) {
                    // A cross product of 0 or less means no left turn, so collinear points are
                    // removed as well.
                    while (hull.size >= start + 2 && cross(hull[hull.size - 2], hull[hull.size - 1], p) <= 0) {
                        hull.removeAt(hull.size - 1)
                    }
                    hull.add(p)
                }
                // Each pass's last point is the first point of the other pass, so it is removed
                // here once. For (0,0), (0,1), (1,0), (1,1) the result is (0,0), (1,0), (1,1),
                // (0,1).
                hull.removeAt(hull.size - 1)
            }
            return hull
        }
    }
}
