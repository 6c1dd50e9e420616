/*
 * Turns a list of news items into tappable cards, and each card opens either the comment sheet or
 * the article screen. onCreateViewHolder inflates a row and onBindViewHolder hands the item at
 * that position to ViewHolder.bind. bind fills in the views and tags the card and the screen
 * toolbar with position-based transition names. It captures those names for the click listeners it
 * attaches, so the shared-element animation runs when a card opens the article screen.
 */
package dev.fenvanix.client.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import dev.fenvanix.client.R
import dev.fenvanix.client.fragments.CommentsFragment
import dev.fenvanix.client.fragments.NewsInfoFragment
import dev.fenvanix.client.items.NewsListItem

/**
 * rootView is the screen around the list, and bind looks up the toolbar in it because the toolbar
 * is not part of any row.
 */
class NewsListAdapter(var items: List<NewsListItem>, val rootView: View) : RecyclerView.Adapter<NewsListAdapter.ViewHolder>() {
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_list, parent, false)
        return ViewHolder(view)
    }

    /**
     * The holder is declared inner so that bind can reach the adapter's rootView.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast throws ClassCastException if the row's context is not an AppCompatActivity, and
         * the activity supplies both the Glide scope and supportFragmentManager.
         */
        val ctx = itemView.context as AppCompatActivity
        fun bind(item: NewsListItem) {
            // Glide center-crops the cover first and then rounds its corners with a 24 px radius,
            // so the rounding follows the cropped edges.
            Glide.with(ctx)
                .load(item.coverURL)
                .transform(CenterCrop(), RoundedCorners(24))
                .into(itemView.findViewById<ImageView>(R.id.cover_item_news_list))
            itemView.findViewById<TextView>(R.id.title_item_news_list).text = item.title
            itemView.findViewById<TextView>(R.id.description_item_news_list).text = item.description
            itemView.findViewById<TextView>(R.id.date_item_news_list).text = item.date
            itemView.findViewById<TextView>(R.id.categories_item_news_list).text = item.categories
            itemView.findViewById<MaterialButton>(R.id.toComments_btn_item_news_list).text = item.commentsCount
            // The row at adapter position 3 gets the card name "card3" and sets the shared
            // toolbar's name to "toolbar3", so the toolbar's name changes on every bind.
            ViewCompat.setTransitionName(
                itemView.findViewById<LinearLayout>(R.id.card_item_news_list),
                "card$adapterPosition"
            )
            ViewCompat.setTransitionName(
                rootView.findViewById<MaterialToolbar>(R.id.toolbar_news_list),
                "toolbar$adapterPosition"
            )
            // Both names are read right after they are set and kept in these vals, so each click
            // uses the names from this bind and not the toolbar's current name.
            val sharedName = ViewCompat.getTransitionName(itemView.findViewById<LinearLayout>(R.id.card_item_news_list)) ?: ""
            val toolbarName = ViewCompat.getTransitionName(rootView.findViewById<MaterialToolbar>(R.id.toolbar_news_list)) ?: ""
            itemView.findViewById<MaterialButton>(R.id.toComments_btn_item_news_list).setOnClickListener {
                // The dialog gets the news id, its URL and the "news" type, and is shown under the
                // tag "CommentsFragment".
                CommentsFragment.newInstance(item.newsId, item.newsURL, "news").show(ctx.supportFragmentManager, "CommentsFragment")
            }
            itemView.setOnClickListener {
                // The captured names go to the detail fragment so it can match them on its side of
                // the transition.
                val fragment = NewsInfoFragment.newInstance(item, arrayOf(sharedName, toolbarName))
                fragment.enterTransition = TransitionInflater.from(ctx)
                    .inflateTransition(android.R.transition.fade)
                // The card is registered as the shared element under sharedName, and
                // addToBackStack lets Back return to the list after replace swaps the content of
                // container_home.
                ctx.supportFragmentManager.beginTransaction()
                    .addSharedElement(itemView.findViewById<LinearLayout>(R.id.card_item_news_list), sharedName)
                    .addToBackStack("NewsInfoFragment")
                    .replace(R.id.container_home, fragment, "NewsInfoFragment")
                    .commit()
            }
        }
    }
}
