/*
 * Shows a TV list of seasons, where each row displays the season number, its rating, its watched
 * state and a download button. Clicking the card opens that season's episodes, the eye button
 * toggles the watched flag, and the download button fetches torrents for the season. The hosting
 * context must be HomeTVActivity, whose MainViewModel supplies the series poster and whose
 * navController and lifecycleScope carry navigation and background calls. rootView must contain
 * progress_bar_serie_info, which the download button shows while its request runs and hides
 * afterwards.
 */
package dev.fenvanix.client.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import dev.fenvanix.client.R
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.TorrentDialog
import dev.fenvanix.client.items.ParentSeasonItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * rootView is the enclosing screen, searched for the shared progress bar instead of each row's own
 * view.
 */
class SeasonListAdapterTV(val rootView: View) :
    RecyclerView.Adapter<SeasonListAdapterTV.ViewHolder>() {

    var items: MutableList<ParentSeasonItem> = mutableListOf()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Throws ClassCastException if the row was inflated from any context other than
        // HomeTVActivity.
        private val ctx = itemView.context as HomeTVActivity
        val model: MainViewModel by ctx.viewModels()
        // Read once per holder, so later changes to model.serieItem are not seen here; if the
        // model is still empty, an empty SerieItem is used instead.
        val serieItem: SerieItem = model.serieItem.value ?: SerieItem()


        // Offline, nothing changes. Online, the flag flips first, e.g. false becomes true, giving
        // the filled icon, a visible badge, and every episode marked true, so the episode screen
        // matches without a reload.
        internal fun addWatched(item: ParentSeasonItem) {

            if (SessionManager.appInstance.checkNetwork()) {
                item.watched = !item.watched
                setStateWatchBtn(item.watched)
                // Fire-and-forget: the request's outcome never feeds back into item.watched.
                ctx.lifecycleScope.launch {
                    FenvaNixAPI().addWatched(item.seasonId, item.watched, false)
                }

                for (episode in item.episodeList) {
                    episode.watched = item.watched
                }
            }
        }

        // Keeps the button icon and the status badge in step for a given watched value.
        private fun setStateWatchBtn(value: Boolean) {
            if (value) {
                itemView.findViewById<MaterialButton>(R.id.add_watched_btn_season_item_tv)
                    .icon = ContextCompat.getDrawable(ctx, R.drawable.visibility_24dp)
                itemView.findViewById<View>(R.id.watched_status_season_item_tv).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<MaterialButton>(R.id.add_watched_btn_season_item_tv)
                    .icon = ContextCompat.getDrawable(ctx, R.drawable.visibility_outline_grey_24dp)
                itemView.findViewById<View>(R.id.watched_status_season_item_tv).visibility =
                    View.INVISIBLE
            }
        }

        fun bind(item: ParentSeasonItem) {
            itemView.findViewById<TextView>(R.id.season_count_item_tv).text = item.seasonCount

            setStateWatchBtn(item.watched)

            // Unreleased seasons use GONE so the row collapses around the missing rating and
            // download button.
            if (item.released) {
                itemView.findViewById<TextView>(R.id.rating_season_item_tv).visibility = View.VISIBLE
                itemView.findViewById<MaterialButton>(R.id.download_btn_season_item_tv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.rating_season_item_tv).text = item.rating

            } else {
                itemView.findViewById<TextView>(R.id.rating_season_item_tv).visibility =
                    View.GONE
                itemView.findViewById<MaterialButton>(R.id.download_btn_season_item_tv).visibility =
                    View.GONE
            }

            if (item.watched) {
                itemView.findViewById<View>(R.id.watched_status_season_item_tv).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.watched_status_season_item_tv).visibility =
                    View.INVISIBLE
            }

            // Sets D-pad focus order between the card and its buttons, since TV input has no
            // touch.
            itemView.nextFocusRightId = R.id.add_watched_btn_season_item_tv
            itemView.findViewById<MaterialButton>(R.id.download_btn_season_item_tv)
                    .nextFocusLeftId = R.id.season_count_item_tv

            itemView.findViewById<MaterialCardView>(R.id.card_season_item_tv)
                .setOnClickListener {
                    // putParcelableArrayList needs an ArrayList, so the episode list is copied
                    // into one under the key episodeList.
                    val bundle = Bundle().apply {
                        this.putParcelableArrayList(
                            "episodeList",
                            ArrayList(item.episodeList)
                        )
                    }
                    ctx.navController.navigate(R.id.episodeListFragmentTV, bundle)
                }

            itemView.findViewById<MaterialButton>(R.id.add_watched_btn_season_item_tv)
                .setOnClickListener {
                    this.addWatched(item)
                }

            itemView.findViewById<MaterialButton>(R.id.download_btn_season_item_tv)
                .setOnClickListener {
                    // The bar is shown before the network check and hidden straight away in the
                    // offline branch.
                    val progressBar =
                        rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info)
                    progressBar.visibility = View.VISIBLE
                    if (SessionManager.appInstance.checkNetwork()) {
                        // The request runs on IO, and the switch back to Main is required before
                        // touching the dialog or views.
                        ctx.lifecycleScope.launch(Dispatchers.IO) {
                            val torrentList = FenvaNixAPI().getTorrentList(item.seasonId)
                            withContext(Dispatchers.Main) {
                                // A null list opens no dialog, but the spinner is still hidden
                                // below.
                                if (torrentList != null) {
                                    TorrentDialog(ctx, torrentList, serieItem.posterURL)
                                }

                                val progressBarMain =
                                    rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info)
                                progressBarMain.visibility = View.INVISIBLE
                            }

                        }
                    } else progressBar.visibility = View.INVISIBLE
                }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season_tv, parent, false)
        return ViewHolder(view)
    }

    /**
     * A null argument is ignored and leaves the current rows in place. A non-null list is copied,
     * so the caller's later edits don't reach the adapter until the next call.
     */
    fun setList(items: MutableList<ParentSeasonItem>?) {
        if (items != null) {
            this.items = items.toMutableList()
            notifyDataSetChanged()
        }
    }
}
