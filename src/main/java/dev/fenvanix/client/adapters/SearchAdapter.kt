/*
 * Shows search results as rows that display a name and, when a result has a series URL, open that
 * series. Tapping such a row checks the network, hides the keyboard, shows the home progress bar
 * and fetches the series info on the IO dispatcher. The result is posted into the activity's
 * shared MainViewModel. Back on the main thread, the row then navigates to the TV destination or
 * shows a SerieInfoFragment dialog, and hides the bar. Each ViewHolder reads its host activity
 * from the row's context to reach the view model, lifecycleScope and fragment manager.
 */
package dev.fenvanix.client.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import dev.fenvanix.client.R
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.SerieInfoFragment
import dev.fenvanix.client.items.SearchItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchAdapter(var items: List<SearchItem>) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Precondition: the RecyclerView must be inflated in an AppCompatActivity, or this cast
         * throws when the holder is created.
         */
        private val ctx = itemView.context as AppCompatActivity
        /**
         * The lazy delegate is activity-scoped, so every holder and any other user of this
         * activity's MainViewModel share one instance and see the posted serieItem.
         */
        private val model: MainViewModel by ctx.viewModels()

        private fun hideKeyboard(view: View) {
            val inputMethodManager = ctx.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken,0)
        }

        fun bind(item: SearchItem) {

            // Rows without a URL cannot be tapped or focused, which also keeps TV focus from
            // landing on them.
            if (item.serieURL.isEmpty()) {
                itemView.isClickable = false
                itemView.isFocusable = false
            }
            else {
                // setOnClickListener makes the row clickable again; focus is given back here.
                itemView.isFocusable = true
                itemView.setOnClickListener {
                    // Without network the tap is ignored, and the progress bar is never shown.
                    if (SessionManager.appInstance.checkNetwork()) {
                        hideKeyboard(itemView)
                        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
                        // Runs in the activity's lifecycleScope, so the fetch is cancelled if the
                        // activity is destroyed.
                        ctx.lifecycleScope.launch(Dispatchers.IO) {
                            val serie = SerieItem(
                                name = item.name,
                                serieURL = item.serieURL
                            )
                            // postValue is needed because this runs off the main thread;
                            // getSerieInfo finishes before navigation starts.
                            model.serieItem.postValue(FenvaNixAPI().getSerieInfo(serie))
                            // Navigation and view updates must run on the main thread.
                            withContext(Dispatchers.Main) {
                                // On Android TV the host is assumed to be HomeTVActivity.
                                if (GlobalVariables.isAndroidTV()) {
                                    (ctx as HomeTVActivity).navController.navigate(R.id.serieInfoFragmentTV)
                                } else {
                                    SerieInfoFragment().show(ctx.supportFragmentManager, "SerieInfoFragment")
                                }
                                ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
            // Every row gets its name, whether clickable or not.
            itemView.findViewById<TextView>(R.id.name_search_item).text = item.name
        }

    }
}
