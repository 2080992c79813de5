/*
 * Shows a fixed list of ContactItem as rows with the contact value, an optional nickname and a
 * radio button that mirrors each item's selection state. A tap hands the item and its current
 * position to onClick. The adapter changes no state itself, so the caller updates selections and
 * refreshes the rows.
 */
package onetap.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import onetap.ids.LayoutIds
import onetap.ids.ViewIds
import onetap.model.ContactItem

/**
 * Rows of the one-tap sheet; a tap hands the row's contact and position to onClick.
 */
internal class ContactAdapter(
    private val list: List<ContactItem>,
    private val onClick: (ContactItem, Int) -> Unit
) : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contactTv: TextView = view.findViewById(ViewIds.contactTv)!!
        val nickNameTv: TextView = view.findViewById(ViewIds.nickNameTv)!!
        val selectRb: RadioButton = view.findViewById(ViewIds.selectRb)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.contactItem, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.contactTv.text = item.contactValue
        holder.nickNameTv.text = item.nickName
        holder.nickNameTv.visibility = if (item.nickName.isEmpty()) View.GONE else View.VISIBLE
        holder.selectRb.isChecked = item.isSelected()
        // Only an explicitly unpicked item (-1) is dimmed; an item not yet chosen (0) stays fully
        // opaque.
        holder.itemView.alpha = if (item.isDeselected()) 0.4f else 1f
        holder.itemView.setOnClickListener {
            // Read at click time because the bound position can be stale; NO_POSITION, as for a
            // row being removed, drops the tap.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(list[pos], pos)
        }
    }

    override fun getItemCount(): Int = list.size
}
