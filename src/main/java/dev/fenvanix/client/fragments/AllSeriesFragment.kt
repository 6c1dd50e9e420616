/*
 * Shows a paged grid of series backed by a MainViewModel that is shared with the activity. When
 * itemListAllSeries emits while pageAllSeries is 0, the first page is requested, and later
 * emissions are merged into itemList by updateList. An endless scroll listener requests more pages
 * once pageAllSeries is above 0. A swipe or the refreshAllSeries flag clears the list, reattaches
 * that listener and asks the model to reload. The activity's progress bar is shown for each
 * request and hidden when a non-empty list arrives.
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
import androidx.transition.TransitionInflater

import com.google.android.material.button.MaterialButton

import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.AllSeriesAdapter
import dev.fenvanix.client.dialogs.SortDialog
import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.utils.EndlessRecyclerOnScrollListener

class AllSeriesFragment : Fragment() {

    /**
     * Set in onViewCreated and used to reach activity views, such as the progress bar, and the
     * fragment manager.
     */
    private lateinit var ctx: AppCompatActivity
    private val itemList = arrayListOf<AllSeriesItem>()
    /**
     * The adapter wraps itemList itself, so any change to itemList must be followed by
     * notifyDataSetChanged to appear on screen.
     */
    private val adapter = AllSeriesAdapter(itemList)
    internal val model: MainViewModel by activityViewModels()


    /**
     * Clears the scroll listeners before adding a new one, so the old listener and its scroll
     * state are not left alongside the new one.
     */
    private fun refreshList() {
        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rv_all_series).clearOnScrollListeners()
        itemList.clear()
        adapter.notifyDataSetChanged()
        model.refreshAllSeries()
        scrollListener()
    }


    private fun scrollListener() {
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.rv_all_series).layoutManager as GridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_all_series).addOnScrollListener(object :
            EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore() {
                // No further page is requested while pageAllSeries is still 0, because the initial
                // load from the observer handles that case.
                if (model.pageAllSeries > 0) {
                    ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
                    model.getAllSeriesList()
                }

            }
        })
    }

    private fun setLayoutManager() {
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.rv_all_series).layoutManager as GridLayoutManager
        // Two columns on Android TV, one everywhere else.
        if (GlobalVariables.isAndroidTV()) layoutManager.spanCount = 2 else layoutManager.spanCount = 1

    }

    private fun setSort() {

        SortDialog().show(ctx.supportFragmentManager, "SortDialog")

    }


    private fun updateList(list: List<AllSeriesItem>) {
        if (list.isNotEmpty()) {
            // With 20 items shown and a 40-item list arriving, the last 20 are appended. An empty
            // list changes nothing, so the spinner and the swipe indicator stay on.
            if (itemList.isEmpty()) itemList.addAll(list)
            else {
                // The incoming list is treated as cumulative: only the items past the ones shown
                // are appended, as the last page may be short. A list fully contained in what is
                // shown adds nothing.
                if (!itemList.containsAll(list)) itemList.addAll(list.drop(itemList.size))
            }
            adapter.notifyDataSetChanged()

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_all_series).isRefreshing =
                false
            ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all_series, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity
        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE


        requireView().findViewById<RecyclerView>(R.id.rv_all_series).adapter = adapter


        // At page 0, the emitted value is not displayed. The first page is requested instead, and
        // its result returns through this same observer.
        model.itemListAllSeries.observe(viewLifecycleOwner, Observer {
            if (model.pageAllSeries == 0) {
                model.getAllSeriesList()
            } else {
                updateList(it)
            }

        })

        // The flag is reset to false after handling, so each request triggers one refresh and does
        // not run again when the observer is reattached.
        model.refreshAllSeries.observe(viewLifecycleOwner, Observer {
            if (it) {
                refreshList()
                model.refreshAllSeries.value = false
            }
        })

        // The span count is set before scrollListener creates its listener on the same layout
        // manager.
        setLayoutManager()
        scrollListener()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_all_series)
            .setOnRefreshListener { refreshList() }

        requireView().findViewById<MaterialButton>(R.id.search_btn_all_series).setOnClickListener {
            val fragment = SearchFragment()

            val fade = TransitionInflater.from(ctx).inflateTransition(android.R.transition.fade)
            fragment.enterTransition = fade

            val transaction =  ctx.supportFragmentManager.beginTransaction()
            // Putting the search screen on the back stack lets the back button return to this
            // list.
            transaction.addToBackStack("SearchFragment")
            transaction.replace(R.id.container_home, fragment, "SearchFragment")
            transaction.commit()

        }
        // Only premium users get sorting, and for everyone else the sort button is removed from
        // the layout.
        if(GlobalVariables.isPremium()) requireView().findViewById<MaterialButton>(R.id.sort_btn_all_series).setOnClickListener { setSort() }
        else requireView().findViewById<MaterialButton>(R.id.sort_btn_all_series).visibility = View.GONE
    }


}
