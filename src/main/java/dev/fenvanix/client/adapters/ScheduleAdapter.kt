/*
 * Shows schedule entries in a RecyclerView and lets a row be favorited or opened. Each bind loads
 * the poster with Glide, fills the text fields and sets the star from the item's favorited flag.
 * Tapping the star flips that flag, redraws the icon and sends a request on the activity's
 * lifecycle scope. Tapping the row shows the activity's progress bar, fetches episode details on
 * the IO dispatcher into the shared MainViewModel, then opens the episode screen on the main
 * thread and hides the bar.
 */
package dev.fenvanix.client.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import dev.fenvanix.client.R
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.EpisodeInfoFragment
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.items.ScheduleItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.android.synthetic.main.item_schedule.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScheduleAdapter(var items: List<ScheduleItem>) :
    RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast fails unless the row's context is an AppCompatActivity, and the lifecycle
         * scope, view model and fragment manager below all come from it.
         */
        private val ctx: AppCompatActivity = itemView.context as AppCompatActivity
        /**
         * Activity-scoped, so each holder gets the activity's single MainViewModel instance.
         */
        private val model: MainViewModel by ctx.viewModels()

        fun bind(item: ScheduleItem) {
            Glide.with(ctx).load(item.posterURL).into(itemView.poster_schedule)
            itemView.name_schedule.text = item.name
            itemView.episode_schedule.text = item.episode
            itemView.release_date_schedule.text = item.releaseDate

            // Set on every bind because a recycled view still shows the previous row's icon.
            if (item.favorited)
                itemView.favorited_btn_schedule.setImageResource(R.drawable.star_24dp)
            else itemView.favorited_btn_schedule.setImageResource(R.drawable.star_border_grey_24dp)

            // Replaced on each bind, so the listener always acts on the item currently bound.
            itemView.favorited_btn_schedule.setOnClickListener {
                if (SessionManager.appInstance.checkNetwork()) {
                    // The flag and icon change at once, without waiting for the request.
                    item.favorited = !item.favorited

                    if (item.favorited)
                        itemView.favorited_btn_schedule.setImageResource(R.drawable.star_24dp)
                    else itemView.favorited_btn_schedule.setImageResource(R.drawable.star_border_grey_24dp)

                    ctx.lifecycleScope.launch {
                        // Called with the same series id whether the star was turned on or off.
                        FenvaNixAPI().addFavorited(item.serieId)
                    }
                }
            }

            itemView.setOnClickListener {
                if (SessionManager.appInstance.checkNetwork()) {
                    // Needs a progress_bar_home view in the activity layout.
                    ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
                    ctx.lifecycleScope.launch(Dispatchers.IO) {
                        // Assigned before switching to Main, so the episode screen opens after the
                        // fetched value is stored.
                        model.episodeItem = FenvaNixAPI().getEpisodeInfo(
                            EpisodeItem(episode = item.episode, episodeURL = item.episodeURL)
                        )
                        withContext(Dispatchers.Main) {
                            // On TV the cast requires the host to be a HomeTVActivity.
                            if (GlobalVariables.isAndroidTV())
                                (ctx as HomeTVActivity).navController.navigate(R.id.episodeInfoFragmentTV)
                            else EpisodeInfoFragment().show(
                                ctx.supportFragmentManager,
                                "EpisodeInfoFragment"
                            )

                            ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
                        }
                    }
                }
            }


        }

    }

    /**
     * Replacing items does not redraw the list by itself; a notify call is still needed.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_schedule, parent, false)
        return ViewHolder(view)
    }
}
