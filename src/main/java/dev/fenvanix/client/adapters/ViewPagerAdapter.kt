/*
 * Does the same for the older ViewPager, with the same two pages and positions, and adds tab
 * titles.
 */
package dev.fenvanix.client.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import dev.fenvanix.client.fragments.NewSeriesFragment
import dev.fenvanix.client.fragments.ScheduleFragment

/**
 * Silences the deprecation warnings for FragmentStatePagerAdapter.
 */
@Suppress("DEPRECATION")
class ViewPagerAdapter(fm: FragmentManager): FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> NewSeriesFragment()
            else -> ScheduleFragment()
        }
    }

    /**
     * The titles follow getItem: 0 is "Новинки" and any other position is "Расписание".
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "Новинки"
            else -> "Расписание"
        }
    }
}
