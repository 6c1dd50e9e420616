/*
 * Shows the episodes passed in through the fragment arguments under the "episodeList" key: a
 * ChildEpisodeAdapter is built over that list and the root view, attached to the recycler view,
 * and that recycler view is then given focus.
 */
package dev.fenvanix.client.androidtv.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.ChildEpisodeAdapter
import dev.fenvanix.client.items.ChildEpisodeItem

class EpisodeListFragmentTV : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_episode_list_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the arguments or the key are missing, this falls back to an empty list, so the
        // adapter is still created and no rows are shown.
        val list = arguments?.getParcelableArrayList<ChildEpisodeItem>("episodeList") ?: emptyList()
        val adapter = ChildEpisodeAdapter(
            list,
            view
        )
        requireView().findViewById<RecyclerView>(R.id.rv_episode_list_tv).adapter = adapter


        adapter.notifyDataSetChanged()
        //set focus
        requireView().findViewById<RecyclerView>(R.id.rv_episode_list_tv).requestFocus()
    }
}
