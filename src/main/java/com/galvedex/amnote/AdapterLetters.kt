/*
 * Shows one tappable row per letter string. A tap goes to the MainInterface as a LETTERS list view
 * holding that letter with id -1, and the activity decides what to list for it.
 */
package com.galvedex.amnote

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * First letters of the categories; a tap lists the categories starting with that letter.
 */
class AdapterLetters(
    private val letters: List<String>,
    private val mainInterface: MainInterface
) : RecyclerView.Adapter<AdapterLetters.ViewHolder>() {

    var fontSize = 20f

    class ViewHolder(val letter: TextView) : RecyclerView.ViewHolder(letter)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_letter, parent, false)
            .findViewById(R.id.textView)
    )

    override fun getItemCount() = letters.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val letter = letters[position]
        holder.letter.text = letter
        // fontSize is read only at bind time, so a new size shows only on rows bound after the
        // change.
        holder.letter.textSize = fontSize
        holder.letter.setOnClickListener {
            mainInterface.onListViewItemClick(NoteListView(NOTE_LISTVIEW_TYPE.LETTERS, -1, letter))
        }
    }
}
