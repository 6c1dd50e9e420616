/*
 * Shows, in a RecyclerView, the seasons of the series already loaded into the MainViewModel that
 * the activity shares. The list is read once, when the view is created, and is not observed. A
 * later change to serieItem therefore does not reach this screen until the view is created again.
 */
package dev.fenvanix.client.androidtv.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView

import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.SeasonListAdapterTV
import dev.fenvanix.client.models.MainViewModel

/**
 * The seasons of the series held in the activity's MainViewModel.
 */
class SeasonListFragmentTV : Fragment() {

    /**
     * activityViewModels shares this instance with the host activity and its other fragments.
     */
    private val model: MainViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_season_list_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = SeasonListAdapterTV(view)
        view.findViewById<RecyclerView>(R.id.rv_season_list_tv).adapter = adapter
        // The adapter gets null when no series or episode list is loaded; otherwise it gets a new
        // list, separate from the model's own.
        adapter.setList(model.serieItem.value?.episodeList?.toMutableList())
    }
}
