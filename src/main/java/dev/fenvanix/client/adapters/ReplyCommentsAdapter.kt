/*
 * Shows the replies to a comment as rows: it inflates item_reply_comment for each row and binds
 * one ReplyCommentItem to it. bind fills in the author name, the text rendered from HTML, the
 * date, the name of the replied-to user and a circular avatar. The author name's text size depends
 * on the nickname's length.
 */
package dev.fenvanix.client.adapters

import android.content.ContextWrapper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import dev.fenvanix.client.R
import dev.fenvanix.client.items.ReplyCommentItem

class ReplyCommentsAdapter(var items: List<ReplyCommentItem>) : RecyclerView.Adapter<ReplyCommentsAdapter.ViewHolder>() {
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reply_comment, parent, false)
        return ViewHolder(view)
    }

    /**
     * The holder is not inner and keeps no reference to the adapter, and the cast throws if the
     * wrapped base context is not an AppCompatActivity.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The item view's context is a wrapper around the hosting activity
        private val ctx = (itemView.context as ContextWrapper).baseContext as AppCompatActivity
        fun bind(item: ReplyCommentItem) {
            itemView.findViewById<TextView>(R.id.nickname_reply_comment).text = item.nickname
            // Html.fromHtml turns markup in the reply text into styled text instead of showing the
            // tags.
            itemView.findViewById<TextView>(R.id.text_reply_comment).text = Html.fromHtml(item.text)
            itemView.findViewById<TextView>(R.id.date_reply_comment).text = item.date

            // Only the nickname's length is checked: "nickname" has 8 characters and gets 12f,
            // "bob" gets 14f, and an empty nickname gets 14f whatever the username's length.
            if (item.nickname.length >= 8) {
                itemView.findViewById<TextView>(R.id.nickname_reply_comment).textSize = 12f
            } else {
                itemView.findViewById<TextView>(R.id.nickname_reply_comment).textSize = 14f
            }

            // This branch decides the final text, replacing what the earlier line set: an empty
            // nickname falls back to the username.
            if (item.nickname.isEmpty()) {
                itemView.findViewById<TextView>(R.id.nickname_reply_comment).text = item.username
            } else {
                itemView.findViewById<TextView>(R.id.nickname_reply_comment).text = item.nickname
            }

            itemView.findViewById<TextView>(R.id.replyName_reply_comment).text = item.replyName

            // Glide loads the avatar and crops it to a circle.
            Glide.with(ctx)
                .load(item.avatarURL)
                .circleCrop()
                .into(itemView.findViewById<ImageView>(R.id.avatar_reply_comment))
        }
    }
}
