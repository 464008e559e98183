/*
 * Suggests categories as the user types. Filter runs performFiltering off the main thread, where
 * the typed prefix is matched without regard to case against a cached list of all categories.
 * publishResults then swaps in the matches and redraws. A row tap hands its NoteListView to the
 * listener, and convertResultToString puts a chosen row's name into the field.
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
 * Drop-down of the stored categories that start with the typed text. The categories are read from
 * the database once and kept until resetFilter.
 */
class AdapterNoteCategoryAdd(private val context: Context, private var items: List<NoteListView>) :
    BaseAdapter(), Filterable {

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: NoteListView)
    }

    private var listener: OnItemClickListener? = null
    private var categories: List<NoteListView>? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun resetFilter() {
        categories = null
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = items[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView as? TextView) ?: View.inflate(context, R.layout.item_letter, null) as TextView
        val item = getItem(position)
        view.text = item.name
        view.setOnClickListener { listener?.onItemClick(position, item) }
        return view
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // The first filter after creation or resetFilter reads every category through
            // searchCategory with an empty query and caches the list. Later filters reuse the
            // cache, so categories added since then appear only after resetFilter.
            val all = categories ?: MainActivity.db.searchCategory("").also { categories = it }
            // A null constraint becomes "", which every name starts with, so all categories are
            // listed.
            val found = all.filter { it.name.startsWith(constraint ?: "", true) }
            return FilterResults().apply { values = found; count = found.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // A missing or wrongly typed result leaves an empty list.
            items = results?.values as? List<NoteListView> ?: listOf()
            notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?) = (resultValue as? NoteListView)?.name ?: ""
    }
}
