/*
 * Feeds a drop-down of chord names built from ChordPattern items. getItem turns each pattern's
 * chord into a string, getView shows it in a reused or inflated TextView, and a tap hands the
 * row's position and text to the listener. The rows change only through updateData. The filter
 * hands back the current items for any typed text, and its publish step just redraws.
 */
package com.galvedex.amnote

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

/**
 * Drop-down of the note's chords for the chord field. The activity picks the chords with
 * updateData; the filter shows them as they are.
 */
class AdapterChordAdd(private val context: Context, private var items: List<ChordPattern>) :
    BaseAdapter(), Filterable {

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: String)
    }

    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * This is the only place the rows change. A filter pass leaves items as they are.
     */
    fun updateData(newItems: List<ChordPattern>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): String = items[position].chord.toString()

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is reused only when it is a TextView. Otherwise item_letter is inflated, and
        // the cast needs its root to be a TextView.
        val view = (convertView as? TextView) ?: View.inflate(context, R.layout.item_letter, null) as TextView
        val item = getItem(position)
        view.text = item
        view.setOnClickListener { listener?.onItemClick(position, item) }
        return view
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) =
            FilterResults().apply { values = items; count = items.size }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) =
            notifyDataSetChanged()

        override fun convertResultToString(resultValue: Any?) = resultValue.toString()
    }
}
