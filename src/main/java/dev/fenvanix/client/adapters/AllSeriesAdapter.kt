/*
 * Binds a list of AllSeriesItem into RecyclerView rows showing poster, names, rating and a star
 * button. Each holder shares its activity's MainViewModel. Tapping the star flips the item's
 * favorited flag, updates the icon and calls addFavorited. Tapping the row fetches series info,
 * posts it to serieItem, then opens the info screen while the home progress bar is visible. Both
 * taps do nothing when checkNetwork returns false.
 */
package dev.fenvanix.client.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import dev.fenvanix.client.R
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.SerieInfoFragment
import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The adapter reads items directly, so a caller that assigns a new list must also notify the
 * adapter before rows change.
 */
class AllSeriesAdapter(var items: List<AllSeriesItem>) :
    RecyclerView.Adapter<AllSeriesAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_all_series, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The rows are inflated with the parent's context, so that context must be an
         * AppCompatActivity or this cast throws when the holder is built.
         */
        val ctx = itemView.context as AppCompatActivity
        /**
         * The viewModels delegate is lazy and activity-scoped, so every holder gets the same
         * MainViewModel instance that the activity holds.
         */
        private val model: MainViewModel by ctx.viewModels()

        fun bind(item: AllSeriesItem) {
            Glide.with(ctx).load(item.posterURL).into(itemView.findViewById<ImageView>(R.id.poster_all_series))
            itemView.findViewById<TextView>(R.id.name_all_series).text = item.name
            itemView.findViewById<TextView>(R.id.name_eng_all_series).text = item.nameEng
            itemView.findViewById<TextView>(R.id.rating_all_series).text = item.rating

            // Both branches are needed because holders are recycled, and a reused star button
            // would otherwise keep the previous row's icon.
            if (item.favorited) itemView.findViewById<ImageButton>(R.id.star_btn).setImageResource(R.drawable.star_24dp)
            else itemView.findViewById<ImageButton>(R.id.star_btn).setImageResource(R.drawable.star_border_grey_24dp)

            itemView.findViewById<ImageButton>(R.id.star_btn).setOnClickListener {
                if (SessionManager.appInstance.checkNetwork()) {
                    // The flag is changed on the item itself, so a later rebind of this row shows
                    // the new state. The same request is sent whether the flag was turned on or
                    // off.
                    item.favorited = !item.favorited
                    if (item.favorited) itemView.findViewById<ImageButton>(R.id.star_btn).setImageResource(R.drawable.star_24dp)
                    else itemView.findViewById<ImageButton>(R.id.star_btn).setImageResource(R.drawable.star_border_grey_24dp)
                    ctx.lifecycleScope.launch { FenvaNixAPI().addFavorited(item.serieId) }
                }
            }

            // A new fragment is made on every bind. The isAdded check only stops this one instance
            // from being shown twice through repeated taps.
            val fragment = SerieInfoFragment()

            itemView.setOnClickListener {
                if (SessionManager.appInstance.checkNetwork()) {
                    // The activity layout must contain progress_bar_home.
                    ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
                    ctx.lifecycleScope.launch(Dispatchers.Main) {
                        // postValue is queued on the main loop before the navigation below, so the
                        // info screen finds serieItem set when it reads it.
                        model.serieItem.postValue(
                            FenvaNixAPI().getSerieInfo(
                                SerieItem(
                                    serieURL = item.serieURL
                                )
                            )
                        )

                        // On Android TV, the activity must be a HomeTVActivity, or this cast
                        // throws.
                        if (GlobalVariables.isAndroidTV()) (ctx as HomeTVActivity).navController.navigate(R.id.serieInfoFragmentTV)
                        else if (!fragment.isAdded) fragment.show(ctx.supportFragmentManager, "SerieInfoFragment")
                        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
                    }
                }
            }
        }
    }
}
