/*
 * Lists a series' child episodes in a RecyclerView and wires each row's actions. Each ViewHolder
 * finds its hosting activity, reads the series from the activity-wide MainViewModel once, and
 * fills the row from a ChildEpisodeItem. Released episodes get a watched marker, a download button
 * and, when possible, a watch button. Unreleased ones show only a "soon" label. Clicks show the
 * shared progress bar from rootView, fetch data through the API classes, then on the main thread
 * open a torrent dialog, hand a URL to the activity, or show episode details.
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import dev.fenvanix.client.R
import dev.fenvanix.client.activities.ActivityInterface
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.HDVBalancerAPI
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.TorrentDialog
import dev.fenvanix.client.fragments.EpisodeInfoFragment
import dev.fenvanix.client.items.ChildEpisodeItem
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * items is a public var that is read only when a row is bound, so a replaced list appears only
 * once the RecyclerView rebinds its rows.
 */
class ChildEpisodeAdapter(var items: List<ChildEpisodeItem>, private val rootView: View) : RecyclerView.Adapter<ChildEpisodeAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // rootView is passed on to every bind so click handlers can reach the progress bar that
        // lives outside the row.
        holder.bind(items[position], rootView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_child_episode, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // On TV the item context is the activity itself, otherwise it is wrapped
        private val ctx: AppCompatActivity = if (GlobalVariables.isAndroidTV())
            (itemView.context as AppCompatActivity)
        else
            (itemView.context as ContextWrapper).baseContext as AppCompatActivity

        /**
         * viewModels() on the activity returns the one instance scoped to that activity, so every
         * holder and the episode info screens share it.
         */
        private val model: MainViewModel by ctx.viewModels()
        /**
         * Read once when the holder is built, so this holder never sees a later change to
         * model.serieItem; a null value falls back to an empty SerieItem.
         */
        private val serieItem = model.serieItem.value ?: SerieItem()

        fun bind(item: ChildEpisodeItem, rootView: View) {

            // An empty episode string gets a fixed special-episode label instead.
            if (item.episode.isNotEmpty())
                itemView.findViewById<TextView>(R.id.episode_count_child).text = item.episode
            else
                itemView.findViewById<TextView>(R.id.episode_count_child).text = "Спецэпизод"

            itemView.findViewById<TextView>(R.id.rating_child_episode).text = item.rating

            // On TV, this links D-pad focus between the card and its watch button.
            if (GlobalVariables.isAndroidTV()) {
                itemView.nextFocusRightId = R.id.watch_btn_child_episode
                itemView.findViewById<MaterialButton>(R.id.watch_btn_child_episode).nextFocusLeftId = R.id.card_child_episode
            }

            if (item.released) {

                // The watch button shows only when the episode has a number and the series has at
                // least one genre.
                if (item.episode.isNotEmpty() && serieItem.genresList.isNotEmpty())
                    itemView.findViewById<MaterialButton>(R.id.watch_btn_child_episode).visibility = View.VISIBLE
                else
                    itemView.findViewById<MaterialButton>(R.id.watch_btn_child_episode).visibility = View.GONE

                // INVISIBLE, not GONE, keeps the marker's space so rows line up.
                if (item.watched)
                    itemView.findViewById<View>(R.id.watched_status_child_episode).visibility = View.VISIBLE
                else
                    itemView.findViewById<View>(R.id.watched_status_child_episode).visibility = View.INVISIBLE

                itemView.findViewById<MaterialButton>(R.id.download_btn_child_episode).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.rating_child_episode).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.soon_text_child_episode).visibility = View.GONE

                // Listeners are set again on every bind, so a recycled holder always acts on its
                // current item.
                itemView.findViewById<MaterialButton>(R.id.download_btn_child_episode).setOnClickListener {

                    val progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info)
                    progressBar.visibility = View.VISIBLE

                    // With no network, the progress bar is hidden at once and nothing is fetched.
                    if (SessionManager.appInstance.checkNetwork()) {

                        ctx.lifecycleScope.launch(Dispatchers.IO) {
                            // The torrent list is fetched on the IO dispatcher, and the UI is then
                            // touched only inside withContext(Main).
                            val torrentList = FenvaNixAPI().getTorrentList(item.episodeId)

                            withContext(Dispatchers.Main) {

                                // A null list opens no dialog, but the progress bar is still
                                // hidden.
                                if (torrentList != null)
                                    TorrentDialog(ctx, torrentList, serieItem.posterURL)

                                progressBar.visibility = View.INVISIBLE
                            }
                        }

                    } else progressBar.visibility = View.INVISIBLE

                }

                itemView.findViewById<MaterialButton>(R.id.watch_btn_child_episode).setOnClickListener {

                    val progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info)
                    progressBar.visibility = View.VISIBLE

                    // Unlike the other handlers, this one runs on the Main dispatcher and does no
                    // network check.
                    ctx.lifecycleScope.launch(Dispatchers.Main) {

                        val hdvbURL = HDVBalancerAPI().getSerie(serieItem.nameEng, item.episode)

                        if (hdvbURL != null) {

                            // A response containing "jsonError" counts as unavailable online and
                            // shows a toast. Otherwise the URL and the progress bar go to the
                            // activity's getHTML, and the bar is not hidden here.
                            if (!hdvbURL.contains("jsonError")) {
                                (ctx as ActivityInterface).getHTML(hdvbURL, progressBar)
                            } else {
                                SessionManager.appInstance.makeToast("Пока недоступно для просмотра онлайн")
                                progressBar.visibility = View.INVISIBLE
                            }

                        } else progressBar.visibility = View.INVISIBLE

                    }

                }

            } else {
                // Unreleased episodes hide the marker, rating and both buttons and show only the
                // "soon" text.
                itemView.findViewById<View>(R.id.watched_status_child_episode).visibility = View.INVISIBLE
                itemView.findViewById<MaterialButton>(R.id.download_btn_child_episode).visibility = View.GONE
                itemView.findViewById<MaterialButton>(R.id.watch_btn_child_episode).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.rating_child_episode).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.soon_text_child_episode).visibility = View.VISIBLE
            }

            // A tap on the whole row opens episode details, for released and unreleased episodes
            // alike.
            itemView.setOnClickListener {

                val progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar_serie_info)
                progressBar.visibility = View.VISIBLE

                if (SessionManager.appInstance.checkNetwork()) {
                    ctx.lifecycleScope.launch(Dispatchers.IO) {
                        // The request combines the series' English name with this row's episode
                        // fields.
                        val episodeItem = EpisodeItem(nameEng = serieItem.nameEng, episode = item.episode, episodeURL = item.episodeURL, episodeId = item.episodeId, comments = item.comments, released = item.released)
                        // The fetched info is stored in the shared model before navigation, so the
                        // details screen can read it.
                        model.episodeItem = FenvaNixAPI().getEpisodeInfo(episodeItem)

                        withContext(Dispatchers.Main) {
                            // On TV the activity is cast to HomeTVActivity and its navController
                            // moves to the TV details screen.
                            if (GlobalVariables.isAndroidTV())
                                (ctx as HomeTVActivity).navController.navigate(R.id.episodeInfoFragmentTV)
                            else {
                                // On other devices the details open as a fragment in the
                                // activity's fragment manager, and then the progress bar is
                                // hidden.
                                EpisodeInfoFragment().show(ctx.supportFragmentManager, "EpisodeInfoFragment")
                                progressBar.visibility = View.INVISIBLE
                            }
                        }
                    }
                } else progressBar.visibility = View.INVISIBLE
            }
        }
    }
}
