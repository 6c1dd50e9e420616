/*
 * Holds paged series lists, the schedule and the selected series and episode as LiveData for the
 * main screens. Sort and category come from PreferenceHelper at init, and both series lists start
 * empty so each fetched page can be appended in place and the LiveData re-set to notify observers.
 * The refresh methods reset paging and clear a list before the next fetch.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.AllSeriesItem
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.items.ScheduleItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    /**
     * Page number for new series, starting at 1 and advancing by one per non-empty page.
     */
    var pageNewSeries = 1
    val itemListNewSeries = MutableLiveData<MutableList<NewSeriesItem>>()

    /**
     * Offset for the all-series request, starting at 0 and advanced by 10 after each non-null
     * result, so the third fetch asks for 20.
     */
    var pageAllSeries = 0
    val itemListAllSeries = MutableLiveData<MutableList<AllSeriesItem>>()
    val refreshAllSeries = MutableLiveData<Boolean>()

    var sortId = 3
    var categoryId: Int

    val listSchedule = MutableLiveData<MutableList<ScheduleItem>>()
    val serieItem = MutableLiveData<SerieItem>()
    var episodeItem: EpisodeItem? = EpisodeItem()

    init {
        val (sort, category) = PreferenceHelper.sortPref
        sortId = sort
        categoryId = category
        itemListNewSeries.value = arrayListOf()
        itemListAllSeries.value = arrayListOf()
        refreshAllSeries.value = false
    }

    // Re-sets the current value so observers are notified after in-place changes
    private fun<T> notifyObserver(listLiveData: MutableLiveData<T>) {
        listLiveData.value = listLiveData.value
    }

    fun getAllSeriesList() {
        if (!SessionManager.appInstance.checkNetwork()) return
        // Runs on Main so the list can be read and set directly instead of posted.
        viewModelScope.launch(Dispatchers.Main) {
            FenvaNixAPI().getAllSeriesList(pageAllSeries, sortId, categoryId)?.let {
                pageAllSeries += 10
                itemListAllSeries.value?.addAll(it)
                notifyObserver(itemListAllSeries)
            }
        }
    }

    fun getNewSeriesList() {
        if (!SessionManager.appInstance.checkNetwork()) return
        viewModelScope.launch(Dispatchers.Main) {
            val list = FenvaNixAPI().getNewSeriesList(pageNewSeries)
            // A null or empty page ends the fetch without advancing pageNewSeries.
            if (list.isNullOrEmpty()) return@launch
            // Only the first page updates the notification preference.
            if (pageNewSeries == 1) setNotifyPref(list)
            pageNewSeries++
            itemListNewSeries.value?.addAll(list)
            notifyObserver(itemListNewSeries)
        }
    }

    fun getScheduleList() {
        if (!SessionManager.appInstance.checkNetwork()) return
        viewModelScope.launch(Dispatchers.IO) {
            FenvaNixAPI().getScheduleList()?.let {
                listSchedule.value?.clear()
                listSchedule.postValue(FenvaNixAPI().getScheduleList())
            }
        }
    }

    fun refreshAllSeries() {
        pageAllSeries = 0
        itemListAllSeries.value?.clear()
        notifyObserver(itemListAllSeries)
    }

    fun refreshNewSeries() {
        pageNewSeries = 1
        itemListNewSeries.value?.clear()
        notifyObserver(itemListNewSeries)
    }

    /**
     * Notify setting 1 stores the first item of the given list; setting 2 fetches the same page
     * again with the extra true flag and stores its first item; any other setting stores nothing.
     */
    private suspend fun setNotifyPref(list: MutableList<NewSeriesItem>) {
        when (PreferenceHelper.notifySettings) {
            1 -> {
                PreferenceHelper.setNotifyPref(list[0].name, list[0].episode)
                return
            }
            2 -> {
                FenvaNixAPI().getNewSeriesList(pageNewSeries, true)?.let {
                    if (it.isNotEmpty())
                        PreferenceHelper.setNotifyPref(it[0].name, it[0].episode)
                    else return
                }
            }
        }
    }

    fun setSort(sort: Int, category: Int) {
        sortId = sort
        categoryId = category
        // Only flags the change; paging and the list are not reset here.
        refreshAllSeries.value = true
    }
}
