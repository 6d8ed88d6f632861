package com.brirato.dataviz.core.graph.engine

import androidx.compose.ui.geometry.Offset

/** The node [id] being dragged, held at the world position [offset]. */
data class DragNodeData<Id>(val id: Id, val offset: Offset)
