/*
 * Shows one episode's details on a TV screen and lets the user mark it watched, rate it, download
 * torrents, open its series or play it online. onViewCreated takes the episode from the
 * activity-scoped MainViewModel into item, fills the views through initView, and then wires the
 * buttons so each handler gets that same item. Each action checks the network through
 * SessionManager, calls FenvaNixAPI or HDVBalancerAPI in a coroutine, and goes back to the main
 * thread to update the shared progress bar or open a dialog or screen. The rating slider sends its
 * value when it loses focus and puts back the previous value when offline.
 */
package dev.fenvanix.client.androidtv.fragments

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import dev.fenvanix.client.R
import dev.fenvanix.client.activities.ActivityInterface
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.HDVBalancerAPI
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.TorrentDialog
import dev.fenvanix.client.fragments.SerieInfoFragment
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EpisodeInfoFragmentTV : Fragment() {
    companion object {
        const val TAG = "EpisodeInfoFragmentTV"
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            EpisodeInfoFragmentTV().apply {
                arguments = Bundle()
            }
    }

    /**
     * Set from the host activity in onViewCreated, before initView reads it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var ctx: AppCompatActivity
    /**
     * Scoped to the activity, so the episode picked on an earlier screen and the series loaded in
     * toSerie are shared with other fragments of the same activity.
     */
    internal val model: MainViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated; the default argument of setStateWatchBtn reads it, so that method
     * cannot run before then.
     */
    private lateinit var item:EpisodeItem

    /**
     * Offline, nothing changes. Online, the flag is flipped and the button restyled before the
     * request is sent, so the screen changes at once.
     */
    private fun addWatched(item: EpisodeItem) {
        if(SessionManager.appInstance.checkNetwork()) {
            item.watched = !item.watched
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info_tv).also {
                setStateWatchBtn(it)
            }
            // Launched in the activity's lifecycleScope rather than the fragment's, so the request
            // keeps running if this view is destroyed first.
            ctx.lifecycleScope.launch {
                FenvaNixAPI().addWatched(item.episodeId, item.watched)
            }
        }
    }

    /**
     * Shows the progress bar, loads the torrent list on the IO dispatcher, then opens
     * TorrentDialog on the main thread only when the list is non-null. The bar is hidden in both
     * cases.
     */
    private fun download(item: EpisodeItem) {
        if(SessionManager.appInstance.checkNetwork()) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv)
                .also { pb -> pb.visibility = View.VISIBLE }

            lifecycleScope.launch(Dispatchers.IO) {
                val torrentList = FenvaNixAPI().getTorrentList(item.episodeId)
                withContext(Dispatchers.Main) {
                    torrentList?.also {
                        // Keeps the poster URL up to and including "Posters/" and swaps the rest
                        // for a fixed file name, so ".../Posters/12.jpg" becomes ".../Posters/"
                        // plus that name. Without "Posters/", replaceAfter returns the URL
                        // unchanged.
                        val poster = item.posterURL.replaceAfter("Posters/", "shmoster_s1.jpg")
                        TorrentDialog(ctx, it, poster)
                    }
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv)
                        .also { pb -> pb.visibility = View.INVISIBLE }
                }
            }
        }
    }

    private fun initView(item: EpisodeItem) {
        ctx.supportActionBar?.title = item.name

        // An unreleased episode cannot be watched or rated, so the rating, watched and play
        // controls are hidden.
        if (!item.released) {
            requireView().findViewById<LinearLayout>(R.id.myRating_part_episode_info_tv).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info_tv).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.rating_episode_info_tv).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.watchPlay_layout_episode_info_tv).visibility = View.GONE
        }
        // toWatch looks the episode up by this value, so without it there is nothing to play.
        if(item.episode.isEmpty()) requireView().findViewById<MaterialButton>(R.id.watch_btn_episode_info_tv).visibility = View.GONE

        //Данные в карточках
        requireView().findViewById<TextView>(R.id.title_episode_info_tv).text = item.title
        requireView().findViewById<TextView>(R.id.rating_episode_info_tv).text = item.rating
        // The episode text is rendered as HTML markup, not shown as raw tags.
        requireView().findViewById<TextView>(R.id.infotext_episode_info_tv).text = Html.fromHtml(item.episodeInfo)
        requireView().findViewById<TextView>(R.id.episode_episode_info_tv).text = item.episode
        if (item.myRating.isNotEmpty()) {
            // A stored rating must parse as a number here, or toFloat throws
            // NumberFormatException.
            requireView().findViewById<Slider>(R.id.slider_rating_episode_info_tv).value = item.myRating.toFloat()
            requireView().findViewById<TextView>(R.id.my_rating_episode_info_tv).text = item.myRating
        } else requireView().findViewById<TextView>(R.id.my_rating_episode_info_tv).text = "?"

        Glide.with(ctx).load(item.posterURL).into(requireView().findViewById<ImageView>(R.id.poster_episode_info_tv))
        // Uses the default argument, so the button matches item.watched.
        setStateWatchBtn(requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info_tv))
    }

    /**
     * Sends "rating,ratingId", with the rating cut to an integer: 7.9 with ratingId "42" gives
     * "7,42".
     */
    private fun setRating(rating: Float, item: EpisodeItem, previous: String) {
        if(SessionManager.appInstance.checkNetwork()) {
            // GlobalScope is not tied to this fragment, so the request continues after the user
            // leaves the screen.
            GlobalScope.launch(Dispatchers.IO) {
                val data = rating.toInt().toString()+","+item.ratingId
                FenvaNixAPI().setRating(data)
            }
        } else {
            // Without network nothing is sent: the item, slider and label go back to the previous
            // rating, or to 1 and "?" when there was none.
            item.myRating = previous
            requireView().findViewById<Slider>(R.id.slider_rating_episode_info_tv).value = previous.toFloatOrNull() ?: 1f
            requireView().findViewById<TextView>(R.id.my_rating_episode_info_tv).text = previous.ifEmpty { "?" }
        }
    }

    /**
     * Applies one of two fixed styles, picked by value. Callers that have just flipped
     * item.watched pass only the button, and the default reads the new state.
     */
    private fun setStateWatchBtn(button: MaterialButton, value:Boolean = item.watched ) {
        if (value) {
            button.apply {
                this.text = "Просмотрено"
                this.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                this.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.visibility_24dp))
                this.iconTint = ContextCompat.getColorStateList(requireContext(), R.color.black)
                this.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.white))
                this.setRippleColor(ContextCompat.getColorStateList(requireContext(), R.color.black))
            }
        } else  {
            button.apply {
                this.text = "Не просмотрено"
                this.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                this.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.visibility_outline_grey_24dp))
                this.iconTint = ContextCompat.getColorStateList(requireContext(), R.color.white)
                this.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.dark))
                this.setRippleColor(ContextCompat.getColorStateList(requireContext(), R.color.grey))
            }
        }
    }

    /**
     * Loads the series by its URL on the IO dispatcher and stores it in the shared model, then
     * opens the series screen on the main thread.
     */
    private fun toSerie(item:EpisodeItem) {
        if (SessionManager.appInstance.checkNetwork()) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv).visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                // postValue is used because this line runs off the main thread.
                model.serieItem.postValue(FenvaNixAPI().getSerieInfo(SerieItem(serieURL = item.serieURL)))
                withContext(Dispatchers.Main) {
                    // On TV, the host is cast to HomeTVActivity to navigate; elsewhere, the series
                    // is shown as a dialog fragment.
                    if(GlobalVariables.isAndroidTV()) (ctx as HomeTVActivity).navController.navigate(R.id.serieInfoFragmentTV)
                    else SerieInfoFragment().show(ctx.supportFragmentManager, "SerieInfoFragment")
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv).visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * The progress bar is shown before the network check, so the offline branch at the end must
     * hide it again.
     */
    private fun toWatch(item:EpisodeItem) {
        requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv).visibility = View.VISIBLE
        if (SessionManager.appInstance.checkNetwork()) {
            lifecycleScope.launch(Dispatchers.Main) {
                // Runs on the main dispatcher; the episode is looked up by its English name and
                // episode value.
                val url = HDVBalancerAPI().getSerie(item.nameEng, item.episode)
                // A null or empty URL, or the balancer's "jsonError" answer, means the episode has
                // no online source.
                if (url.isNullOrEmpty() || url.contains("jsonError")) {
                    // Here the bar is hidden locally; in the other branch it is passed to the host
                    // along with the URL and is left visible.
                    SessionManager.appInstance.makeToast("Пока недоступно для просмотра онлайн")
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv).visibility = View.INVISIBLE
                } else (ctx as ActivityInterface).getHTML(
                        url,
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv)
                    )
            }
        } else requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info_tv).visibility = View.INVISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_episode_info_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity
        // Falls back to an empty EpisodeItem when the model holds none, so initView always has an
        // item to show.
        item = model.episodeItem ?: EpisodeItem()
        initView(item)
        requireView().findViewById<MaterialButton>(R.id.watch_btn_episode_info_tv).setOnClickListener { toWatch(item) }
        requireView().findViewById<MaterialButton>(R.id.toSerie_btn_episode_info_tv).setOnClickListener { toSerie(item) }
        requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info_tv).setOnClickListener { addWatched(item) }
        requireView().findViewById<MaterialButton>(R.id.download_btn_episode_info_tv).setOnClickListener { download(item) }
        // The rating is taken on focus loss rather than on each value change, so stepping the
        // slider with a remote sends only the final value.
        requireView().findViewById<Slider>(R.id.slider_rating_episode_info_tv).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                // The rating shown before this change, put back if it cannot be sent.
                val previous = item.myRating
                // The label and item.myRating both get the truncated integer, so 6.0 shows as "6".
                requireView().findViewById<TextView>(R.id.my_rating_episode_info_tv).text = (view as Slider).value.toInt().toString()
                item.myRating = view.value.toInt().toString()
                setRating(view.value, item, previous)
            }
        }
    }
}
