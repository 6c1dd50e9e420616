/*
 * Shows genre names in a RecyclerView, one item_genres row per string, with each holder writing
 * its string into the row's text view when bound.
 */
package dev.fenvanix.client.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dev.fenvanix.client.R

class GenresAdapter(var items: List<String>) :
    RecyclerView.Adapter<GenresAdapter.ViewHolder>() {
    override fun getItemCount(): Int = items.size
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_genres, parent, false)
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: String) {
            // capitalize upper-cases only the first character, so "science fiction" shows as
            // "Science fiction".
            itemView.findViewById<TextView>(R.id.genre_text_item).text = item.capitalize()
        }
    }
}
