package com.brirato.dataviz.graph.ui

import androidx.compose.ui.graphics.Color

/** Devuelve el mismo color para cualquier clave. */
internal val GraphConstantColor = { _: String -> Color(0x4D00BFFF) }
