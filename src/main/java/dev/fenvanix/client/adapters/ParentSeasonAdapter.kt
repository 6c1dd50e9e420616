/*
 * Shows a list of seasons, each card holding a nested episode list, a watched toggle and a
 * download button. onCreateViewHolder inflates each card and onBindViewHolder hands the season to
 * ViewHolder.bind, which fills the card, wires its listeners and gives the episodes to a
 * ChildEpisodeAdapter. Toggling watched flips the season flag, copies it onto its episodes, sends
 * it through FenvaNixAPI in the activity's lifecycle scope and rebuilds the nested adapter. The
 * download button shows the progress bar in rootView, fetches a torrent list on the IO dispatcher
 * and opens TorrentDialog on the main thread when data comes back.
 */
package dev.fenvanix.client.adapters

import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import dev.fenvanix.client.R
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.TorrentDialog
import dev.fenvanix.client.items.ParentSeasonItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * rootView is the enclosing screen: its progress bar is shown and hidden here, and it is passed on
 * to every ChildEpisodeAdapter.
 */
class ParentSeasonAdapter(
    var items: List<ParentSeasonItem>,
    val rootView: View
) : RecyclerView.Adapter<ParentSeasonAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Outside Android TV the item context wraps the activity
        private val ctx =
            if (GlobalVariables.isAndroidTV()) {
                itemView.context as AppCompatActivity
            } else {
                (itemView.context as ContextWrapper).baseContext as AppCompatActivity
            }
        /**
         * Scoped to the activity, so every holder shares the activity's MainViewModel.
         */
        val model: MainViewModel by ctx.viewModels()
        /**
         * Read once when the holder is created, so later changes to model.serieItem are not seen
         * by this holder; an empty SerieItem stands in when the value is null.
         */
        val serieItem = model.serieItem.value ?: SerieItem()

        /**
         * Nothing happens when checkNetwork() is false; otherwise the flag and button change at
         * once, without waiting for the launched call.
         */
        fun addWatched(item: ParentSeasonItem) {
            if (SessionManager.appInstance.checkNetwork()) {
                item.watched = !item.watched
                setStateWatchBtn(item.watched)
                ctx.lifecycleScope.launch {
                    FenvaNixAPI().addWatched(item.seasonId, item.watched, false)
                }
                // Episodes are changed in place, so the same objects in items keep the new state
                // on a later rebind.
                for (episode in item.episodeList) {
                    episode.watched = item.watched
                }
                // A fresh adapter replaces the old one so the episode rows redraw with the updated
                // flags.
                itemView.findViewById<RecyclerView>(R.id.rv_child_episode_list).adapter =
                    ChildEpisodeAdapter(item.episodeList, rootView)
            }
        }

        /**
         * true gives the filled icon and a visible marker; false gives the grey outline icon and
         * hides the marker with INVISIBLE, which keeps its layout space.
         */
        private fun setStateWatchBtn(value: Boolean) {
            if (value) {
                itemView.findViewById<MaterialButton>(R.id.add_watched_btn_parent_season).icon =
                    ContextCompat.getDrawable(ctx, R.drawable.visibility_24dp)
                itemView.findViewById<View>(R.id.watched_status_parent_season).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<MaterialButton>(R.id.add_watched_btn_parent_season).icon =
                    ContextCompat.getDrawable(ctx, R.drawable.visibility_outline_grey_24dp)
                itemView.findViewById<View>(R.id.watched_status_parent_season).visibility =
                    View.INVISIBLE
            }
        }

        /**
         * Runs on every bind of a recycled holder, so all listeners are set again here and always
         * act on the current item.
         */
        fun bind(item: ParentSeasonItem) {
            itemView.findViewById<TextView>(R.id.season_count_parent).text = item.seasonCount
            setStateWatchBtn(item.watched)
            // Unreleased seasons drop the rating and download button with GONE, so they take no
            // space.
            if (item.released) {
                itemView.findViewById<TextView>(R.id.rating_parent_season).visibility =
                    View.VISIBLE
                itemView.findViewById<MaterialButton>(R.id.download_btn_parent_season).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.rating_parent_season).text = item.rating
            } else {
                itemView.findViewById<TextView>(R.id.rating_parent_season).visibility = View.GONE
                itemView.findViewById<MaterialButton>(R.id.download_btn_parent_season).visibility =
                    View.GONE
            }

            itemView.findViewById<RecyclerView>(R.id.rv_child_episode_list).adapter =
                ChildEpisodeAdapter(item.episodeList, rootView)

            // On TV the episode list is always shown and cannot be collapsed; focus goes down into
            // the list and right to the watch button, and the card itself takes no focus.
            if (GlobalVariables.isAndroidTV()) {
                itemView.findViewById<RecyclerView>(R.id.rv_child_episode_list).apply {
                    visibility = View.VISIBLE
                }
                itemView.nextFocusDownId = R.id.rv_child_episode_list
                itemView.nextFocusRightId = R.id.add_watched_btn_parent_season
                itemView.findViewById<MaterialButton>(R.id.download_btn_parent_season).nextFocusLeftId =
                    R.id.card_parent_season
                itemView.isFocusable = false
            } else {
                // On touch devices tapping the card toggles the episode list between GONE and
                // VISIBLE; a list in any other state is left as it is.
                itemView.setOnClickListener {
                    if (itemView.findViewById<RecyclerView>(R.id.rv_child_episode_list).visibility ==
                        View.GONE
                    ) {
                        it.findViewById<RecyclerView>(R.id.rv_child_episode_list).visibility =
                            View.VISIBLE
                    } else {
                        if (itemView.findViewById<RecyclerView>(R.id.rv_child_episode_list).visibility ==
                            View.VISIBLE
                        ) {
                            it.findViewById<RecyclerView>(R.id.rv_child_episode_list).visibility =
                                View.GONE
                        }
                    }
                }
            }

            if (item.watched) {
                itemView.findViewById<View>(R.id.watched_status_parent_season).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.watched_status_parent_season).visibility =
                    View.INVISIBLE
            }
            itemView.findViewById<MaterialButton>(R.id.add_watched_btn_parent_season).setOnClickListener {
                addWatched(item)
            }
            itemView.findViewById<MaterialButton>(R.id.download_btn_parent_season).setOnClickListener {
                // The bar is shown before the network check and hidden on both paths, offline or
                // after the fetch.
                rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info).visibility =
                    View.VISIBLE
                if (SessionManager.appInstance.checkNetwork()) {
                    // The fetch runs on IO; the switch to Main is needed because the dialog and
                    // the views must be touched on the main thread.
                    ctx.lifecycleScope.launch(Dispatchers.IO) {
                        val data = FenvaNixAPI().getTorrentList(item.seasonId)
                        withContext(Dispatchers.Main) {
                            // With null data no dialog opens and only the progress bar is hidden.
                            if (data != null) {
                                TorrentDialog(ctx, data, serieItem.posterURL)
                            }
                            rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info).visibility =
                                View.INVISIBLE
                        }
                    }
                } else rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info).visibility =
                    View.INVISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_parent_season, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
