package dev.fenvanix.client.androidtv.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.AllSeriesAdapter
import dev.fenvanix.client.dialogs.SortDialog
import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.utils.EndlessRecyclerOnScrollListener

class AllSeriesFragmentTV : Fragment() {

    /**
     * Set in onViewCreated, so the helpers below that use it must not run before the view exists.
     */
    private lateinit var ctx: AppCompatActivity
    private val itemList = ArrayList<AllSeriesItem>()
    /**
     * The adapter shares itemList, so the list is changed in place and each change is followed by
     * a notify call.
     */
    private val adapter = AllSeriesAdapter(itemList)
    private val model: MainViewModel by activityViewModels()

    //updating list on refresh request
    private fun refreshList() {
        val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
        progressBar.visibility = View.VISIBLE

        //turning off last scroll listener
        requireView().findViewById<RecyclerView>(R.id.rv_all_series_tv).clearOnScrollListeners()

        //clearing list
        itemList.clear()
        adapter.notifyDataSetChanged()

        //refreshing- first page requesting
        model.refreshAllSeries()

        //starting a new scroll listener
        scrollListener()
    }

    private fun scrollListener() {
        //getting manager and adding listener
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.rv_all_series_tv).layoutManager as GridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_all_series_tv).addOnScrollListener(object :
            EndlessRecyclerOnScrollListener(layoutManager) {
            //requesting new page
            override fun onLoadMore() {
                // Page 0 means the first page has not arrived yet, so scrolling loads nothing more
                // until it does.
                if (model.pageAllSeries > 0) {
                    val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
                    progressBar.visibility = View.VISIBLE
                    model.getAllSeriesList()
                }
            }
        })
    }

    //setting sort for premium users
    private fun setSort() {
        SortDialog().show(ctx.supportFragmentManager, "SortDialog")
    }

    //displaying received list
    private fun updateList(list: List<AllSeriesItem>) {

        //check if received list is not empty
        if (list.isNotEmpty()) {
            //uploading list to adapter if itemlist is empty
            if (itemList.isEmpty()) {
                itemList.addAll(list)
                adapter.notifyDataSetChanged()
            } else if (!itemList.containsAll(list)) {
                // Each new page adds its items at the end, so only those past the shown ones are
                // added and notified; the last page may hold fewer than 10.
                val added = list.drop(itemList.size)
                itemList.addAll(added)
                adapter.notifyItemRangeInserted(
                    itemList.size - added.size,
                    added.size
                )

            }
            // The spinner stays visible when an empty list arrives.
            val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
            progressBar.visibility = View.INVISIBLE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_series_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx  = activity as AppCompatActivity
        val progressBar = ctx.findViewById<ProgressBar>(R.id.progress_bar_home)
        progressBar.visibility = View.VISIBLE
        //settings adapter to recycler view
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_all_series_tv)
        recyclerView.adapter = adapter


        //setting observers
        //new page loaded
        model.itemListAllSeries.observe(viewLifecycleOwner) {
            // An empty model at page 0 triggers the first request instead of being displayed.
            if (model.pageAllSeries == 0) {
                //getting first page
                model.getAllSeriesList()

            } else {
                updateList(it)
            }
        }

        //refresh requested
        model.refreshAllSeries.observe(viewLifecycleOwner) { isReloadNeeded ->
            if (isReloadNeeded) {
                refreshList()
                // Reset the flag so that each request reloads only once, even when the observer is
                // attached again after the view is recreated.
                model.refreshAllSeries.value = false
            }
        }


        // This listener is set for every user, but the button is hidden below for non-premium
        // users.
        requireView().findViewById<MaterialButton>(R.id.sort_btn_all_series_tv).setOnClickListener {
            setSort()
        }

        requireView().findViewById<MaterialButton>(R.id.search_btn_all_series_tv).setOnClickListener {
            findNavController().navigate(R.id.searchFragmentTV)
        }

        //starting scroll listener
        scrollListener()

        //setting sort
        if (GlobalVariables.isPremium()) {
            //setting sort view
            requireView().findViewById<MaterialButton>(R.id.sort_btn_all_series_tv).setOnClickListener {
                setSort()
            }
        } else {
            //hiding sort view
            requireView().findViewById<MaterialButton>(R.id.sort_btn_all_series_tv).visibility =
                View.GONE
        }


    }


    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AllSeriesFragmentTV().apply {
                arguments = Bundle()
            }
    }
}
