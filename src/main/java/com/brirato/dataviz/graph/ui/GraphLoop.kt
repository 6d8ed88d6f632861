package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * Основной цикл движка. Шаг физики пропускается, когда одновременно:
 *  1. структура графа (число нод и связей) не изменилась,
 *  2. движок находится в покое (спит),
 *  3. ни одна нода не перетаскивается.
 */
internal suspend fun <Id, Data> CoroutineScope.runGraphLoop(
    engine: IGraphEngine<Id, Data>,
    stateMutex: Mutex,
    latestNodes: State<List<GraphNode<Id, Data>>>,
    latestConnections: State<Map<Id, List<Id>>>,
    latestDragged: State<DragNodeData<Id>?>,
    engineCoords: HashMap<Id, Offset>,
    engineVels: HashMap<Id, Offset>,
    latestSettings: State<GraphSettings>,
    mapVersion: MutableIntState
) {
    val coordsScratch = HashMap<Id, Offset>()
    val velsScratch = HashMap<Id, Offset>()
    // A non-empty list always gives a signature of at least 31, never -1, so the first pass always
    // steps.
    var lastStructureSig = -1

    while (isActive) {
        val nodes = latestNodes.value
        if (nodes.isEmpty()) { delay(100); continue }

        // For example, 3 nodes and 4 edges give 3 * 31 + 4 = 97.
        val structureSig = nodes.size * 31 + latestConnections.value.values.sumOf { it.size }
        val structureChanged = structureSig != lastStructureSig
        
        // Если граф спит и ничего не перетаскивается - пропускаем итерацию и ждём 200 мс
        if (!structureChanged && engine.isAsleep() && latestDragged.value == null) {
            delay(200) 
            continue
        }
        
        lastStructureSig = structureSig

        // Ждём следующего кадра
        withFrameNanos { }

        // The scratch maps are reused, so clearing them drops ids of removed nodes before the
        // copy.
        coordsScratch.clear()
        velsScratch.clear()
        stateMutex.withLock {
            for (node in nodes) {
                // New nodes start at rest at the origin.
                coordsScratch[node.id] = engineCoords[node.id] ?: Offset.Zero
                velsScratch[node.id] = engineVels[node.id] ?: Offset.Zero
            }
        }

        // Physics runs on copies outside the lock, so readers of engineCoords are not blocked
        // during a step.
        engine.step(
            nodes,
            latestConnections.value,
            latestSettings.value.view,
            coordsScratch,
            velsScratch,
            latestDragged.value
        )

        // Коммитим в общий стейт на экран. Обновляем mapVersion - ТОЛЬКО если мы реально подвинулись
        stateMutex.withLock {
            var changed = false
            for ((id, new) in coordsScratch) {
                val old = engineCoords[id]
                // Moves of 0.05 or less on both axes are not stored, so the next copy starts again
                // from the old position.
                if (old == null || abs(old.x - new.x) > 0.05f || abs(old.y - new.y) > 0.05f) {
                    engineCoords[id] = new
                    changed = true
                }
            }
            // Массив скорости перезаписываем в любом случае
            for ((id, vel) in velsScratch) engineVels[id] = vel

            // Увеличиваем mapVersion - ТОЛЬКО если ноды реально сдвинулись.
            if (changed) mapVersion.intValue++
        }
    }
}
