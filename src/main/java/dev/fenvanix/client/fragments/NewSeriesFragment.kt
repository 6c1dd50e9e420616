/*
 * Shows a paged grid of new-series items whose data lives in the activity-scoped MainViewModel, so
 * the data outlives this fragment's view. The adapter reads the fragment's own itemList, and the
 * model's LiveData feeds that list: while the model's page counter is 1, an emission only asks the
 * model for a page, and otherwise the emitted list is merged in by updateList. Scrolling near the
 * end requests further pages. Swipe-to-refresh empties the local list, calls the model's refresh
 * and attaches a new scroll listener.
 */
package dev.fenvanix.client.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.NewSeriesAdapter
import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.utils.EndlessRecyclerOnScrollListener

class NewSeriesFragment : Fragment() {

    private lateinit var ctx: AppCompatActivity
    internal val model: MainViewModel by activityViewModels()

    private val itemList: MutableList<NewSeriesItem> = mutableListOf()
    /**
     * The adapter gets this same list instance, so each change to itemList has to be followed by a
     * notify call.
     */
    private val adapter = NewSeriesAdapter(itemList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_new_series, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity
        // The progress bar belongs to the activity's layout, not this fragment's view.
        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rv_new_series).apply {
            adapter = this@NewSeriesFragment.adapter
        }
        // The observer is tied to viewLifecycleOwner, so it is dropped with the view and gets the
        // current value again when the view is recreated.
        model.itemListNewSeries.observe(viewLifecycleOwner, object : Observer<List<NewSeriesItem>> {
            override fun onChanged(it: List<NewSeriesItem>?) {
                if (model.pageNewSeries == 1) {
                    model.getNewSeriesList()
                } else {
                    updateList(it!!)
                }
            }
        })
        // Both calls cast the RecyclerView's layout manager to GridLayoutManager, so the layout
        // must declare one.
        setLayoutManager()
        scrollListener()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_new_series)
            .setOnRefreshListener { refreshList() }
    }

    private fun refreshList() {
        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
        // Removing the old listener first keeps a second endless-scroll listener from stacking up
        // when scrollListener() runs again below.
        requireView().findViewById<RecyclerView>(R.id.rv_new_series).clearOnScrollListeners()
        // Emptying the list makes the next updateList take its first branch and show the whole
        // reloaded list.
        this.itemList.clear()
        adapter.notifyDataSetChanged()
        model.refreshNewSeries()
        scrollListener()
    }

    private fun scrollListener() {
        val layoutManager: GridLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.rv_new_series).layoutManager as GridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_new_series)
            .addOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
                override fun onLoadMore() {
                    // More pages are requested only once the counter has passed 1, so scrolling
                    // cannot start paging before the first load.
                    if (model.pageNewSeries > 1) {
                        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility =
                            View.VISIBLE
                        model.getNewSeriesList()
                    }
                }
            })
    }

    private fun setLayoutManager() {
        val layoutManager: GridLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.rv_new_series).layoutManager as GridLayoutManager
        // Two columns on Android TV, one elsewhere.
        if (GlobalVariables.isAndroidTV()) {
            layoutManager.spanCount = 2
        } else {
            layoutManager.spanCount = 1
        }
    }

    private fun updateList(list: List<NewSeriesItem>) {
        if (list.isNotEmpty()) {
            if (this.itemList.isEmpty()) {
                this.itemList.addAll(list)
                adapter.notifyDataSetChanged()
            } else if (!this.itemList.containsAll(list)) {
                // Later pages add their items at the end of the model's list, so only those past
                // the shown ones are appended; the last page may hold fewer than 15.
                val added = list.drop(this.itemList.size)
                this.itemList.addAll(added)
                // With 15 items shown and a 30-item model list, 15 are appended and the insert
                // starts at position 30 - 15 = 15.
                adapter.notifyItemRangeInserted(this.itemList.size - added.size, added.size)
            }
            // Both spinners are cleared only for a non-empty list, so an empty emission leaves
            // them showing.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_new_series).isRefreshing =
                false
            ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
        }
    }
}
