package com.brirato.gesture

import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/** How the count of pressed pointers must compare with numberOfPointers for the transform callbacks to fire. */
enum class PointerRequisite { LessThan, EqualTo, GreaterThan }

/**
 * One detector for taps, hover, the mouse wheel, drags and multi-pointer transforms.
 *
 * A pointer that enters or moves, pressed or not, gives [onMoveCursor]; a wheel gives [onMouseScrollChange].
 * A press gives [onDragStart] with its first down change. While pressed, each move past touch slop
 * gives [onZoom] when the count of pressed pointers meets [requisite] against [numberOfPointers].
 * A release that never passed touch slop gives [onTap], then [onDragEnd]; a gesture whose change
 * was consumed elsewhere ends with [onDragCancel]. With [consume], handled changes are consumed.
 */
suspend fun PointerInputScope.detectPointerTransformGestures(
    numberOfPointers: Int,
    requisite: PointerRequisite,
    consume: Boolean,
    onTap: (Offset) -> Unit,
    onMoveCursor: (Offset) -> Unit,
    onMouseScrollChange: (Offset) -> Unit,
    onDragStart: (PointerInputChange) -> Unit,
    onZoom: (
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float,
        mainPointer: PointerInputChange,
        pointers: List<PointerInputChange>,
    ) -> Unit,
    onDragCancel: () -> Unit,
    onDragEnd: () -> Unit,
) = awaitPointerEventScope {
    var mainId: PointerId? = null
    var pastSlop = false
    var slopPan = Offset.Zero
    var slopZoom = 1f
    fun meetsRequisite(count: Int) = when (requisite) {
        PointerRequisite.LessThan -> count < numberOfPointers
        PointerRequisite.EqualTo -> count == numberOfPointers
        PointerRequisite.GreaterThan -> count > numberOfPointers
    }

    while (true) {
        val event = awaitPointerEvent()
        val changes = event.changes
        if (event.type == PointerEventType.Scroll) {
            onMouseScrollChange(changes.fold(Offset.Zero) { sum, change -> sum + change.scrollDelta })
            if (consume) changes.forEach { it.consume() }
            continue
        }
        // Hover changes carry no previous position, so the event type tells a move.
        if (event.type == PointerEventType.Move || event.type == PointerEventType.Enter) onMoveCursor(changes.first().position)

        if (mainId == null) {
            val down = changes.firstOrNull { it.changedToDown() } ?: continue
            mainId = down.id
            pastSlop = false
            slopPan = Offset.Zero
            slopZoom = 1f
            onDragStart(down)
            if (consume) down.consume()
            continue
        }

        if (changes.any { it.isConsumed }) {
            mainId = null
            onDragCancel()
            continue
        }

        val pressed = changes.filter { it.pressed }
        if (pressed.isEmpty()) {
            if (!pastSlop) onTap((changes.firstOrNull { it.id == mainId } ?: changes.first()).position)
            mainId = null
            onDragEnd()
            if (consume) changes.forEach { it.consume() }
            continue
        }

        var pan = event.calculatePan()
        var zoom = event.calculateZoom()
        if (!pastSlop) {
            slopPan += pan
            slopZoom *= zoom
            pastSlop = slopPan.getDistance() > viewConfiguration.touchSlop ||
                abs(1 - slopZoom) * event.calculateCentroidSize() > viewConfiguration.touchSlop
            if (!pastSlop) continue
            // The move that passes slop carries all that moved before it.
            pan = slopPan
            zoom = slopZoom
        }
        if (meetsRequisite(pressed.size) && (pan != Offset.Zero || zoom != 1f)) {
            val main = pressed.firstOrNull { it.id == mainId } ?: pressed.first()
            onZoom(event.calculateCentroid(), pan, zoom, event.calculateRotation(), main, pressed)
            if (consume) changes.forEach { if (it.positionChanged()) it.consume() }
        }
    }
}
