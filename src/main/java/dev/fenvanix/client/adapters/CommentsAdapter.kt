/*
 * Displays comments in a RecyclerView. Each row inflates item_comment, and ViewHolder.bind fills
 * it from one CommentItem: avatar, HTML body, optional rating and a nested list of replies. The
 * adapter and its holders share the mutable items list. The delete button changes that list in
 * place and then notifies the adapter.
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
import com.google.android.material.button.MaterialButton
import dev.fenvanix.client.R
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.CommentItem
import dev.fenvanix.client.singletons.PreferenceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CommentsAdapter(var items: MutableList<CommentItem>) :
    RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {
    override fun getItemCount(): Int = items.size
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        )
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Requires itemView's context to be a ContextWrapper whose base context is an
         * AppCompatActivity, or these casts throw ClassCastException. Glide loads are tied to this
         * activity.
         */
        private val ctx = (itemView.context as ContextWrapper).baseContext as AppCompatActivity

        fun bind(item: CommentItem) {
            // The delete button appears only when the saved nickname equals the comment's
            // nickname. Both branches set visibility because holders are recycled and would
            // otherwise keep the previous row's state.
            if(PreferenceHelper.getNickname() == item.nickname) {
                itemView.findViewById<MaterialButton>(R.id.delete_my_comment).visibility = View.VISIBLE
                itemView.findViewById<MaterialButton>(R.id.delete_my_comment).setOnClickListener {
                    // The item is dropped from items only after deleteComment returns, on the main
                    // thread. The list is changed before notifyItemRemoved so the adapter's count
                    // already matches when RecyclerView asks again. The position is read at click
                    // time because earlier removals can shift it.
                    GlobalScope.launch(Dispatchers.Main) {
                        FenvaNixAPI().deleteComment(item.threadId)
                        items.remove(item)
                        this@CommentsAdapter.notifyItemRemoved(this@ViewHolder.adapterPosition)
                    }
                }
            } else {
                itemView.findViewById<MaterialButton>(R.id.delete_my_comment).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.nickname_comment).text = item.nickname
            // Html.fromHtml turns markup in the comment text into styled text.
            itemView.findViewById<TextView>(R.id.text_comment).text =
                Html.fromHtml(item.text)
            itemView.findViewById<TextView>(R.id.rating_comment).text = item.rating
            itemView.findViewById<TextView>(R.id.date_comment).text = item.date
            Glide.with(ctx).load(item.avatarURL).circleCrop()
                .into(itemView.findViewById<ImageView>(R.id.avatar_comment))
            // Longer nicknames get a smaller font: a 9-character name is set to 12sp, and a
            // 7-character one to 14sp.
            if (item.nickname.length >= 8) {
                itemView.findViewById<TextView>(R.id.nickname_comment).textSize = 12f
            } else {
                itemView.findViewById<TextView>(R.id.nickname_comment).textSize = 14f
            }
            // An empty rating string hides the rating view rather than leaving a blank gap.
            if (item.rating == "") {
                itemView.findViewById<TextView>(R.id.rating_comment).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.rating_comment).visibility = View.VISIBLE
            }
            // Replies go in a nested list that gets a fresh ReplyCommentsAdapter on every bind.
            // The list is hidden when there are no replies.
            if (item.replyList.size > 0) {
                itemView.findViewById<RecyclerView>(R.id.rv_reply_comments).visibility = View.VISIBLE
                itemView.findViewById<RecyclerView>(R.id.rv_reply_comments).adapter =
                    ReplyCommentsAdapter(item.replyList)
            } else {
                itemView.findViewById<RecyclerView>(R.id.rv_reply_comments).visibility = View.GONE
            }
        }
    }
}
