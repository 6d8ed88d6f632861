package com.brirato.dataviz.graph.ui

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Каждые 16 мс читает позицию watchNodeId из engineCoords и, если она есть,
 * передаёт её с инверсией знака в onWatchPosition.
 */
internal suspend fun <Id> CoroutineScope.watchNodePosition(
    stateMutex: Mutex,
    engineCoords: HashMap<Id, Offset>,
    watchNodeId: Id,
    onWatchPosition: (Offset) -> Unit
) {
    while (isActive) {
        // A node missing from engineCoords sends nothing on that tick, and polling continues until
        // the scope is cancelled.
        stateMutex.withLock { engineCoords[watchNodeId] }?.let { pos ->
            onWatchPosition(Offset(-pos.x, -pos.y))
        }
        delay(16)
    }
}
