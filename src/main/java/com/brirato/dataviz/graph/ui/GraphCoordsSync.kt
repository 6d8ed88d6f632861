package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Copia periódica (1s) de las coordenadas del motor, emitida a onCoordinatesUpdate.
// Salta la iteración si el motor está dormido y no se están arrastrando nodos.
internal suspend fun <Id, Data> CoroutineScope.reportCoordinates(
    engine: IGraphEngine<Id, Data>,
    stateMutex: Mutex,
    latestDragged: State<DragNodeData<Id>?>,
    engineCoords: HashMap<Id, Offset>,
    lastEmittedCoords: AtomicReference<Map<Id, Offset>?>,
    onCoordinatesUpdate: (HashMap<Id, Offset>) -> Unit,
) {
    while (isActive) {
        delay(1_000L)
        if (!engine.isAsleep() || latestDragged.value != null) {
            // Copied under stateMutex, so the emitted map is a snapshot that later writes to
            // engineCoords cannot change; an empty map emits nothing.
            val coordsCopy = stateMutex.withLock { if (engineCoords.isNotEmpty()) HashMap(engineCoords) else null }
            if (coordsCopy != null) {
                // Set before the callback, so lastEmittedCoords already holds this snapshot when
                // onCoordinatesUpdate runs.
                lastEmittedCoords.set(coordsCopy)
                onCoordinatesUpdate(coordsCopy)
            }
        }
    }
}
