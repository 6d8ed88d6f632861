package com.brirato.dataviz.core.graph.model

/** Everything the graph reads of its look and its physics. */
data class GraphSettings(
    val view: ViewSettings = ViewSettings(),
    val groupSettings: GroupSettings = GroupSettings(),
) {
    companion object {
        val default = GraphSettings()
    }
}

/** Node sizes, frame time and the force constants of the engine. */
data class ViewSettings(
    val targetFrameMs: Long = 16L,
    val circleSize: Float = 10f,
    val circleSizeMultiplier: Float = 4f,
    /** Pairwise repulsion: the push between two nodes is repulsion / distance². */
    val repulsion: Float = 6000f,
    /** The rest length of a connection. */
    val springLength: Float = 60f,
    /** The share of a connection's stretch that pulls its two ends together each step. */
    val springStrength: Float = 0.08f,
    /** The share of its distance to the origin by which each node is pulled back. */
    val gravity: Float = 0.005f,
    /** The share of its velocity that a node keeps from one step to the next. */
    val damping: Float = 0.8f,
)

/** Groups: whether they are shown and pulled together, and how their hulls are made. */
data class GroupSettings(
    val enabled: Boolean = false,
    val hullRecomputeIntervalMs: Long = 100L,
    val hullSettledIntervalMs: Long = 1_000L,
    /** The share of its distance to its group's centre by which a member is pulled in. */
    val groupPull: Float = 0.02f,
    /** How far a hull stands out from its members. */
    val hullPadding: Float = 28f,
)
