package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brirato.dataviz.core.graph.hull.GroupHullController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** DisposableEffectResult que detiene el controlador de hulls y cancela el scope al salir de composición. */
internal class GraphHullDisposable(
    private val hullController: GroupHullController,
    private val hullScope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        // The controller is stopped first, then hullScope is cancelled, ending coroutines still
        // running in it.
        hullController.stop()
        hullScope.cancel()
    }
}
