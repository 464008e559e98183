/*
 * Provides an on-screen keyboard view that writes into one EditText assigned at runtime.
 * Construction reads three colors from styled attributes, inflates the key layout into itself,
 * then walks the inflated tree to color every Button and bind it to a handler keyed by its label.
 * Key presses edit the target's text directly: the arrow label deletes the character before the
 * cursor, and any other label is inserted at the cursor. Until setTargetEditText is called,
 * presses change nothing.
 */
package com.galvedex.amnote

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class CustomKeyboard : LinearLayout {
    private var btnA: Button? = null
    private var btnB: Button? = null
    private var btnDelete: Button? = null

    private var keyBackgroundColor: Int = Color.LTGRAY
    private var keyTextColor: Int = Color.BLACK
    private var keyboardBackgroundColor: Int = Color.WHITE
    private var targetEditText: EditText? = null
    private var inputConnection: InputConnection? = null

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs, defStyleAttr)
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.CustomKeyboard, defStyleAttr, 0
        )
        try {
            keyBackgroundColor = typedArray.getColor(R.styleable.CustomKeyboard_keyBackgroundColor, Color.LTGRAY)
            keyTextColor = typedArray.getColor(R.styleable.CustomKeyboard_keyTextColor, Color.BLACK)
            keyboardBackgroundColor =
                typedArray.getColor(R.styleable.CustomKeyboard_keyboardBackgroundColor, Color.WHITE)
        } finally {
            // Recycled in finally so the TypedArray is released even if a color lookup throws.
            typedArray.recycle()
        }
        // Inflation attaches the layout to this view, so the button lookup below can find it;
        // running initializeButtons first would leave no keys to bind.
        LayoutInflater.from(context).inflate(R.layout.custom_keyboard, this, true)

        // Initialize Buttons
        initializeButtons()
        // Set keyboard background color
        setBackgroundColor(keyboardBackgroundColor)
    }

    private fun initializeButtons() {
        // Throws if the inflated layout has no keyboardContainer view.
        val container = this.findViewById<LinearLayout>(R.id.keyboardContainer)!!
        val views = getAllViewsInContainer(container)
        for (view in views) {
            if (view is Button) {
                view.setBackgroundColor(keyBackgroundColor)
                view.setTextColor(keyTextColor)
                // The label is captured once here, so later changes to a button's text do not
                // change what it types.
                val text = view.text.toString()
                view.setOnClickListener { onKeyPressed(text) }
            }
        }

    }

    // Function to get all views in a container
    fun getAllViewsInContainer(root: ViewGroup): List<View> {
        val views = mutableListOf<View>()
        traverse(views, root)
        return views
    }

    /**
     * Depth-first, parent before children, and the root itself is included; that is harmless
     * because only Buttons are acted on.
     */
    private fun traverse(views: MutableList<View>, v: View) {
        views.add(v)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val child = v.getChildAt(i)
                traverse(views, child)
            }
        }
    }
    fun setTargetEditText(editText: EditText) {
        this.targetEditText = editText
        val editorInfo = EditorInfo().apply {
            this.inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        this.inputConnection = editText.onCreateInputConnection(editorInfo)
    }

    private fun onKeyPressed(text: String) {
        // The arrow key acts as backspace
        if (text == "\u2190") {
            onDeletePressed()
            return
        }
        targetEditText?.let { editText ->
            val start = editText.selectionStart
            val currentText = editText.text.toString()
            // For example, text "ab" with the cursor at 1 and key "X" yields "aXb" and moves the
            // cursor to 2; the min keeps the cursor within the new length.
            val newText = StringBuilder(currentText).insert(start, text).toString()
            editText.setText(newText)
            editText.setSelection(Math.min(start + text.length, editText.text.length))
        }
    }

    private fun onDeletePressed() {
        targetEditText?.let { editText ->
            val start = editText.selectionStart
            val currentText = editText.text.toString()
            // At cursor 0 nothing is deleted. For "abc" with the cursor at 2, deleteCharAt(1)
            // gives "ac" and the cursor moves back to 1.
            if (start > 0 && currentText.isNotEmpty()) {
                val newText = StringBuilder(currentText).deleteCharAt(start - 1).toString()
                editText.setText(newText)
                editText.setSelection(start - 1)
            }
        }
    }


}
