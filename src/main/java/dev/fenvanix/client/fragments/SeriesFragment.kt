/*
 * Shows the series screen: it inflates its layout, makes the layout's toolbar the host activity's
 * action bar, and fills a ViewPager2 with pages from ViewPager2Adapter. A TabLayout is kept in
 * step with the pager through TabLayoutMediator. The host activity must be an AppCompatActivity,
 * since the code casts to it.
 */
package dev.fenvanix.client.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator

import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.ViewPager2Adapter

class SeriesFragment : Fragment() {

    companion object {
        const val TAG = "SeriesFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_series, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar_series))
        requireView().findViewById<ViewPager2>(R.id.view_pager_series).adapter = ViewPager2Adapter(activity as AppCompatActivity)
        // attach() needs the pager's adapter to be set already, which is why the adapter is
        // assigned first. Tab position 0 gets the first title, and every later position gets the
        // second.
        TabLayoutMediator(requireView().findViewById(R.id.tab_layout_series), requireView().findViewById(R.id.view_pager_series)) { tab, position ->
            tab.text = when (position) {
                0 -> "Новинки"
                else -> "Расписание"
            }
        }.attach()
    }

}
