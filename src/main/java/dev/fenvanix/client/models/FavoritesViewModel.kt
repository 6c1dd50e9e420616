/*
 * Builds a growing favorites list: each successful getFavoritesList call appends one API chunk to
 * itemList, whose pair holds the accumulated list and the size of the newest chunk, and refresh
 * starts over from page 0.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FavoritesViewModel : ViewModel() {
    var page: Int = 0
    val itemList = MutableLiveData<Pair<List<AllSeriesItem>, Int>>()
    val refresh = MutableLiveData<Boolean>()

    init {
        itemList.value = Pair(ArrayList(), 0)
        refresh.value = false
    }

    private fun addList(list: List<AllSeriesItem>) {
        // Appends to the current list in place, then re-posts it with the size of the new chunk
        @Suppress("UNCHECKED_CAST")
        (itemList.value?.first as MutableList<AllSeriesItem>?)?.addAll(list)
        val first = itemList.value?.first ?: ArrayList()
        // Setting value directly works here because the caller runs on the Main dispatcher.
        itemList.value = Pair(first, list.size)
    }

    fun getFavoritesList() {
        // Without network nothing is requested and page stays unchanged.
        if (SessionManager.appInstance.checkNetwork()) {
            viewModelScope.launch(Dispatchers.Main) {
                FenvaNixAPI().getAllSeriesList(
                    page,
                    3,
                    99
                )?.let {
                    // page is a request offset raised by 10 per loaded chunk: 0, then 10, then 20.
                    page += 10
                    addList(it)
                }
            }
        }
    }

    fun refresh() {
        page = 0
        itemList.value = Pair(ArrayList(), 0)
    }
}
