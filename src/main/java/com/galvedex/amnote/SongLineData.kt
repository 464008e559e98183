package com.galvedex.amnote

// Класс для хранения данных
data class SongLineData(val id: Int, val songLine: SongLine)
