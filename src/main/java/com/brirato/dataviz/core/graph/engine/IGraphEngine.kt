package com.brirato.dataviz.core.graph.engine

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.core.graph.model.ViewSettings

/** A physics engine that lays the graph out one step at a time. */
interface IGraphEngine<Id, Data> {
    /** Moves [coords] and [vels] in place by one step; [dragged] is held where the pointer holds it. */
    fun step(
        nodes: List<GraphNode<Id, Data>>,
        connections: Map<Id, List<Id>>,
        view: ViewSettings,
        coords: MutableMap<Id, Offset>,
        vels: MutableMap<Id, Offset>,
        dragged: DragNodeData<Id>?,
    )

    /** True once the layout has cooled down and no node is dragged. */
    fun isAsleep(): Boolean

    /** Wakes the engine part way, after a small outside change. */
    fun nudge()

    /** Wakes the engine fully. */
    fun reheat()

    /** [resolver] maps an index in the nodes list to that node's groups; null turns groups off. */
    fun setGroupData(resolver: ((Int) -> List<String>)?, groupSettings: GroupSettings)

    /** Each group's member positions as of the last step. */
    fun getGroupPositions(): Map<String, List<Offset>>
}
