/*
 * Shows a paged news list in a grid RecyclerView, fed by a NewsListViewModel shared with the host
 * activity. onViewCreated connects the adapter to the fragment's own itemList, observes the
 * model's item list and refresh flag, and attaches an endless-scroll listener that asks the model
 * for more pages. updateList merges each list it receives into itemList, then stops the shimmer
 * placeholder, the swipe indicator and the activity's progress bar. A swipe, or a refresh flag set
 * to true, runs refreshList, which empties the shown list, tells the model to refresh and attaches
 * a new scroll listener.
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
import com.facebook.shimmer.ShimmerFrameLayout
import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.NewsListAdapter
import dev.fenvanix.client.items.NewsListItem
import dev.fenvanix.client.models.NewsListViewModel
import dev.fenvanix.client.utils.EndlessRecyclerOnScrollListener

class NewsListFragment : Fragment() {
    /**
     * Scoped to the activity, so the same model instance and its LiveData outlive this fragment's
     * view being recreated.
     */
    private val model: NewsListViewModel by activityViewModels()
    private lateinit var ctx: AppCompatActivity
    /**
     * Backing list handed to the adapter; it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val itemList = arrayListOf<NewsListItem>()
    private lateinit var adapter : NewsListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_news_list, container, false)
    }

    /**
     * Clearing itemList before model.refresh makes the next updateList take its empty branch and
     * show the whole new list; the scroll listeners are cleared first, and then one new listener
     * is attached.
     */
    private fun refreshList() {
        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE

        requireView().findViewById<RecyclerView>(R.id.rv_news_list).clearOnScrollListeners()
        itemList.clear()
        adapter.notifyDataSetChanged()
        model.refresh()
        scrollListener()
    }

    private fun scrollListener() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_news_list)
        // The cast throws if the RecyclerView's layout manager is not a GridLayoutManager, so the
        // layout has to supply one.
        val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager

        requireView().findViewById<RecyclerView>(R.id.rv_news_list).addOnScrollListener(
            object : EndlessRecyclerOnScrollListener(gridLayoutManager) {
                override fun onLoadMore() {
                    // While the model is on page 1 the first fetch comes from the itemList
                    // observer instead, so scrolling only requests later pages.
                    if (model.page > 1) {
                        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE
                        model.getNewsList()
                    }
                }
            }
        )
    }

    private fun updateList(list: List<NewsListItem>) {
        if (!list.isNullOrEmpty()) {
            // With 20 items shown and an incoming list of 30, drop(20) appends the last 10. An
            // empty incoming list changes nothing, which leaves the shimmer and progress bar
            // showing.
            if (itemList.isNullOrEmpty()) {
                itemList.addAll(list)
            } else {
                // With items already shown, only the entries past the shown ones are appended, and
                // only when at least one entry is not yet present; the last page may be short.
                if (!itemList.containsAll(list)) {
                    itemList.addAll(list.drop(itemList.size))
                }
            }
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_rv_news_list).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_rv_news_list).visibility = View.GONE
            adapter.notifyDataSetChanged()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_news_list).isRefreshing = false
            ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity
        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE

        // Built here, before the observers and listeners that call refreshList and updateList,
        // because both of those use this lateinit field.
        adapter = NewsListAdapter(itemList, view)
        requireView().findViewById<RecyclerView>(R.id.rv_news_list).adapter = adapter
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_rv_news_list).startShimmer()

        model.itemList.observe(viewLifecycleOwner, object : Observer<List<NewsListItem>> {
            override fun onChanged(list: List<NewsListItem>) {
                // On page 1 the emitted list is not displayed; it only triggers the first
                // getNewsList call.
                if (model.page == 1) {
                    model.getNewsList()
                } else {
                    updateList(list)
                }
            }
        })

        model.refresh.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(refresh: Boolean) {
                if (refresh) {
                    refreshList()
                    // Resetting the flag keeps LiveData from handing true to the observer of a
                    // recreated view and starting a second refresh.
                    model.refresh.value = false
                }
            }
        })

        // Loads the next page when the RecyclerView is scrolled to the bottom.
        scrollListener()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_news_list)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshList()
                }
            })
    }
}
