/*
 * Shows the schedule from the activity-shared MainViewModel in a RecyclerView whose column count
 * depends on the device. Each onViewCreated observes model.listSchedule and asks the model for the
 * schedule. Every emission replaces itemList as a whole and then hides the swipe indicator and the
 * activity's progress bar. A swipe empties the list and requests it again.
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
import dev.fenvanix.client.adapters.ScheduleAdapter
import dev.fenvanix.client.items.ScheduleItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables

class ScheduleFragment : Fragment() {
    private val model: MainViewModel by activityViewModels()
    private val itemList = arrayListOf<ScheduleItem>()
    /**
     * Created with the fragment, not with its view, so the adapter and itemList are reused if the
     * view is recreated.
     */
    private val adapter = ScheduleAdapter(itemList)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    /**
     * Two columns on Android TV and one otherwise; the cast needs the layout to supply a
     * GridLayoutManager.
     */
    private fun setLayoutManager() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_schedule)
        val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager
        if (GlobalVariables.isAndroidTV())
            gridLayoutManager.spanCount = 2
        else
            gridLayoutManager.spanCount = 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = activity as AppCompatActivity
        ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE

        requireView().findViewById<RecyclerView>(R.id.rv_schedule).adapter = adapter
        model.listSchedule.observe(viewLifecycleOwner, object : Observer<List<ScheduleItem>> {
            override fun onChanged(list: List<ScheduleItem>) {
                // Clearing before addAll makes each emission a full replacement, so entries are
                // never merged across emissions.
                itemList.clear()
                itemList.addAll(list)
                adapter.notifyDataSetChanged()

                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_schedule).isRefreshing = false
                ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.INVISIBLE
                }
        })
        // Called on every view creation, so returning to this fragment fetches the schedule again.
        model.getScheduleList()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_schedule).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    ctx.findViewById<ProgressBar>(R.id.progress_bar_home).visibility = View.VISIBLE

                    // Emptying the list first leaves the grid blank until the observer delivers
                    // the new schedule.
                    itemList.clear()
                    adapter.notifyDataSetChanged()
                    model.getScheduleList()
                }
            })

        setLayoutManager()
    }
}
