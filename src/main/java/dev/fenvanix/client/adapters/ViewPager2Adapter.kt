/*
 * Supplies the two pages of a ViewPager2. Position 0 builds NewSeriesFragment and every other
 * position builds ScheduleFragment.
 */
package dev.fenvanix.client.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import dev.fenvanix.client.fragments.NewSeriesFragment
import dev.fenvanix.client.fragments.ScheduleFragment

class ViewPager2Adapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount(): Int {
        return 2
    }

    /**
     * Returns a new fragment on each call, and FragmentStateAdapter keeps and restores its state.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> NewSeriesFragment()
            else -> ScheduleFragment()
        }
    }
}
