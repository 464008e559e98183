/*
 * Binds NoteListView rows into item_main_list: an icon chosen by row type, the name, and a smaller
 * subname that is hidden when empty. A tap forwards the item to the MainInterface. A long press
 * first clears any earlier mark, then marks the pressed row through isActivated and forwards the
 * item. selectedPosition is the single shared mark: delete and deselectItem clear it, and
 * onBindViewHolder applies it again, so a recycled view never keeps a mark from another row.
 */
package com.galvedex.amnote

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of categories or notes. A long press marks its row until deselectItem.
 */
class AdapterMainListView(
    val items: List<NoteListView>,
    val adapterType: AdapterTypes,
    private val mainInterface: MainInterface
) : RecyclerView.Adapter<AdapterMainListView.ViewHolder>() {

    /**
     * The category whose notes are listed; its name is empty for a list titled by
     * parentCategoryName.
     */
    var parentCategory = NoteCategory(-1, "")
    var parentCategoryName = ""
    var fontSize = 20f
    var savedPosition = 0
    private var selectedPosition = RecyclerView.NO_POSITION

    fun setParent(categoryName: String) {
        parentCategoryName = categoryName
    }

    fun setParent(category: NoteCategory) {
        parentCategory = category
        parentCategoryName = category.name
    }

    /**
     * The cast needs items to be a MutableList at runtime. The mark is cleared because the rows
     * after the removed one move up a place, so the stored index would point at a different row.
     */
    fun delete(position: Int) {
        (items as MutableList<NoteListView>).removeAt(position)
        selectedPosition = RecyclerView.NO_POSITION
        notifyItemRemoved(position)
    }

    fun deselectItem() {
        val position = selectedPosition
        selectedPosition = RecyclerView.NO_POSITION
        // Only a row that was marked is redrawn. On rebind it compares unequal to NO_POSITION, so
        // its isActivated goes back to false.
        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val name: TextView = view.findViewById(R.id.textView)
        val subname: TextView = view.findViewById(R.id.subText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main_list, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(
            when (item.type) {
                NOTE_LISTVIEW_TYPE.CATEGORY -> R.drawable.ic_category
                NOTE_LISTVIEW_TYPE.NOTE -> R.drawable.ic_note
                NOTE_LISTVIEW_TYPE.REMOTE_CATEGORY -> R.drawable.ic_rcategory
                NOTE_LISTVIEW_TYPE.REMOTE_NOTE -> R.drawable.ic_rnote
                NOTE_LISTVIEW_TYPE.LETTERS -> R.drawable.ic_letters
                NOTE_LISTVIEW_TYPE.ERROR -> R.drawable.ic_close
            }
        )
        holder.name.text = item.name
        holder.name.textSize = fontSize
        holder.subname.text = item.subname
        // The subname is 70% of the name size: 20f gives 14f.
        holder.subname.textSize = fontSize * 0.7f
        holder.subname.visibility = if (item.subname.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.itemView.isActivated = position == selectedPosition
        holder.itemView.setOnClickListener { mainInterface.onListViewItemClick(item) }
        holder.itemView.setOnLongClickListener {
            deselectItem()
            // The position is read when the press happens, not taken from the bind, because rows
            // may have shifted since binding, for example after delete.
            selectedPosition = holder.bindingAdapterPosition
            holder.itemView.isActivated = true
            mainInterface.onLongItemClick(item)
            true
        }
    }
}
