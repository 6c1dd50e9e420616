/*
 * Shows the user's favorites as a grid in a RecyclerView, with pages loaded through the
 * activity-scoped FavoritesViewModel. The view model's itemList LiveData carries the cumulative
 * items and the size of the latest batch, and updateList either fills the empty list or appends
 * that batch. An endless-scroll listener asks for further pages, while swipe-to-refresh and the
 * model's refresh flag both clear everything and reload. The progress bar belongs to the host
 * activity and is shown before each request and hidden in updateList.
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
import com.google.android.material.appbar.AppBarLayout
import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.AllSeriesAdapter
import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.models.FavoritesViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.utils.EndlessRecyclerOnScrollListener

/**
 * A simple [Fragment] subclass.
 * Use the [FavoritesFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FavoritesFragment : Fragment() {
    /**
     * Assigned in onViewCreated, so it must be set before refreshList, updateList or onLoadMore
     * run, since each reaches the activity's progress bar through it.
     */
    lateinit var ctx: AppCompatActivity
    /**
     * Scoped to the activity, so the page counter and loaded data outlive this fragment's view.
     */
    private val model: FavoritesViewModel by activityViewModels()
    private val itemList: MutableList<AllSeriesItem> = mutableListOf()
    /**
     * The adapter is built on this same list, so every change to itemList must be followed by a
     * notify call.
     */
    private val adapter = AllSeriesAdapter(itemList)

    private fun refreshList() {
        val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
        progressBar.visibility = View.VISIBLE

        // Clearing listeners before scrollListener adds one back keeps a single endless-scroll
        // listener; with several, one scroll would request several pages.
        requireView().findViewById<RecyclerView>(R.id.rv_favorites).clearOnScrollListeners()
        itemList.clear()
        adapter.notifyDataSetChanged()
        model.refresh()
        scrollListener()
    }

    private fun scrollListener() {
        val layoutManager: GridLayoutManager = requireView().findViewById<RecyclerView>(R.id.rv_favorites).layoutManager as GridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_favorites)
                .addOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
                    override fun onLoadMore() {
                        // Page 0 is requested by the itemList observer, so scrolling only asks for
                        // later pages.
                        if (model.page > 0) {
                            val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
                            progressBar.visibility = View.VISIBLE
                            model.getFavoritesList()
                        }
                    }
                })
    }

    private fun setLayoutManager() {
        val layoutManager: GridLayoutManager = requireView().findViewById<RecyclerView>(R.id.rv_favorites).layoutManager as GridLayoutManager

        if (GlobalVariables.isAndroidTV()) {
            layoutManager.spanCount = 2
        } else {
            layoutManager.spanCount = 1
        }
    }

    private fun updateList(values: List<AllSeriesItem>, size: Int) {
        // An empty list, as when nothing is followed, adds nothing, but both the progress bar and
        // the swipe indicator are still hidden.
        if (values.isNotEmpty()) {
            if (itemList.isEmpty()) {
                itemList.addAll(values)
                adapter.notifyDataSetChanged()
            } else {
                // The containsAll check skips values already shown, such as the value LiveData
                // hands back when the view is recreated while itemList kept its items. With 20
                // items shown, 30 values and size 10, the last 10 values are appended and the
                // insert is announced at position 20 for 10 items.
                if (!itemList.containsAll(values)) {
                    itemList.addAll(values.takeLast(size))
                    adapter.notifyItemRangeInserted(itemList.size - size, size)
                }
            }
        }

        val swipeRefreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.swipe_refresh_favorites)
        swipeRefreshLayout.isRefreshing = false
        val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
        progressBar.visibility = View.INVISIBLE
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity

        val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
        progressBar.visibility = View.VISIBLE

        requireView().findViewById<RecyclerView>(R.id.rv_favorites).adapter = adapter

        model.itemList.observe(viewLifecycleOwner, Observer { list ->
            when {
                // At page 0 nothing has been loaded yet, so the delivered value is not shown and
                // the first page is requested instead.
                model.page == 0 -> {
                    model.getFavoritesList()
                }
                else -> {
                    updateList(list.first, list.second)
                }
            }
        })

        model.refresh.observe(viewLifecycleOwner, { refresh ->
            if (refresh) {
                refreshList()
                // Setting the flag back to false keeps LiveData from replaying true to a recreated
                // view and triggering a second refresh.
                model.refresh.value = false
            }
        })

        // On Android TV the app bar is hidden and the grid uses two columns instead of one.
        if (GlobalVariables.isAndroidTV()) {
            val appBar: AppBarLayout = requireView().findViewById(R.id.app_bar_favorites)
            appBar.visibility = View.GONE
        }

        // Both calls cast the RecyclerView's existing layout manager to GridLayoutManager, so the
        // layout must supply one or the cast throws.
        setLayoutManager()
        scrollListener()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_favorites)
                .setOnRefreshListener { refreshList() }
    }

    companion object {

        const val TAG = "FavoritesFragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment. The parameters are currently not used.
         *
         * @return A new instance of fragment FavoritesFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                FavoritesFragment().apply {
                    arguments = Bundle().apply {
                    }
                }
    }
}
