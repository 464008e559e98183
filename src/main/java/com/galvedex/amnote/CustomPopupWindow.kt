/*
 * Pairs a popup window with its ChordProperty.
 */
package com.galvedex.amnote

import android.widget.PopupWindow

data class CustomPopupWindow(var popupWindow: PopupWindow, var chordProperty: ChordProperty)
