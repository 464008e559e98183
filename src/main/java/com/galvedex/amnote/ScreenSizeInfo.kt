package com.galvedex.amnote

/**
 * One screen measurement in pixels and dp, with its orientation.
 */
data class ScreenSizeInfo(
    val widthPx: Int,        // Ширина в пикселях
    val heightPx: Int,       // Высота в пикселях
    val widthDp: Float,      // Ширина в dp
    val heightDp: Float,     // Высота в dp
    val isLandscape: Boolean // true - горизонтальная ориентация, false - вертикальная
)
