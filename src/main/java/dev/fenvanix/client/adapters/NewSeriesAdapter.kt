/*
 * Shows a list of new episodes in a RecyclerView, one row per NewSeriesItem. Each holder fills the
 * poster, texts and watched icon, then wires three gestures. The eye button flips the watched flag
 * and sends it to the API. A tap loads episode details into the activity's MainViewModel, then
 * opens the episode screen while the host's progress bar is shown. A long press opens a menu
 * dialog. The holder casts its context to AppCompatActivity, so the list must live inside one.
 */
package dev.fenvanix.client.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

import dev.fenvanix.client.R
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.MenuNewSeriesDialog
import dev.fenvanix.client.fragments.EpisodeInfoFragment
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NewSeriesAdapter(var items: List<NewSeriesItem>) : RecyclerView.Adapter<NewSeriesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_new_series, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The cast throws if the inflating context is not an AppCompatActivity; the view model is
         * scoped to that activity, not to this holder.
         */
        val ctx = itemView.context as AppCompatActivity
        val model: MainViewModel by ctx.viewModels()

        /**
         *  Добавляем в просмотренные
         */
        private fun addWatched(item: NewSeriesItem) {

            // With no network the button does nothing and the flag stays as it was.
            if(SessionManager.appInstance.checkNetwork()) {
                // The flag and icon change before the request and the result is not awaited, so
                // the icon keeps the new state even if the call fails.
                item.watched = !item.watched
                setStateWatchBtn(item.watched)
                ctx.lifecycleScope.launch {
                    FenvaNixAPI().addWatched(item.episodeId, item.watched)
                }
            }
        }

        /**
         *  Смена иконки на кнопке добавить в просмотренное
         */
        private fun setStateWatchBtn(value: Boolean) {
            // True gives the filled eye icon, false the grey outline one.
            itemView.findViewById<MaterialButton>(R.id.add_watched_btn_new_series).icon = if(value) {
                ContextCompat.getDrawable(ctx, R.drawable.visibility_24dp)
            } else {
                ContextCompat.getDrawable(ctx, R.drawable.visibility_outline_grey_24dp)
            }
        }
        /**
         *  Задаем данные для отображения в паре
         */
        fun bind(item: NewSeriesItem) {

            Glide.with(ctx).load(item.posterURL).into(itemView.findViewById<ImageView>(R.id.poster_new_series))

            itemView.findViewById<TextView>(R.id.name_new_series).text = item.name

            itemView.findViewById<TextView>(R.id.release_date_new_series).text = item.releaseDate

            itemView.findViewById<TextView>(R.id.rating_new_series).text = item.rating

            itemView.findViewById<TextView>(R.id.episode_new_series).text = item.episode

            // Holders are reused for other rows, so the icon is reset on every bind to match this
            // item.
            setStateWatchBtn(item.watched)

            /** Это меню диалога при долгом удержании пальцем на элементе списка*/
            val itemMenu = MenuNewSeriesDialog.newInstance(item)

            itemView.findViewById<MaterialButton>(R.id.add_watched_btn_new_series).setOnClickListener {
                addWatched(item)
            }

            // The isAdded check below stops this instance from being shown twice when the row is
            // tapped again while it is open.
            val fragment = EpisodeInfoFragment()

            itemView.setOnClickListener {

                if(SessionManager.appInstance.checkNetwork()) {

                    // Needs a view with this id in the host activity's layout.
                    ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE

                    ctx.lifecycleScope.launch(Dispatchers.Main) {
                        val episodeItem = EpisodeItem(
                            nameEng = item.nameEng,
                            episode = item.episode,
                            episodeURL = item.episodeURL,
                            episodeId = item.episodeId,
                            comments = item.comments
                        )
                        // The fetched details are stored in the view model before navigating, so
                        // they are already set when the episode screen opens.
                        model.episodeItem = FenvaNixAPI().getEpisodeInfo(episodeItem)

                        // On TV the activity must be a HomeTVActivity, otherwise the cast throws.
                        if (GlobalVariables.isAndroidTV()) {
                            (ctx as HomeTVActivity).navController.navigate(R.id.episodeInfoFragmentTV)
                        } else if(!fragment.isAdded) {

                            fragment.show(ctx.supportFragmentManager, "EpisodeInfoFragment")
                        }
                        // Runs after navigation, or after the dialog was skipped because it was
                        // already shown.
                        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
                    }
                }
            }

            itemView.setOnLongClickListener {
                itemMenu.show(ctx.supportFragmentManager, "MenuNewSeriesDialog")
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
        }
    }
}
