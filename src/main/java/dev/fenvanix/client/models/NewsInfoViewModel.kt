/*
 * Fetches one news entry's details on a background thread and passes the result to observers
 * through the item LiveData.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.NewsInfoItem
import dev.fenvanix.client.items.NewsListItem
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NewsInfoViewModel : ViewModel() {

    var item = MutableLiveData<NewsInfoItem>()

    fun getNewsInfo(newsListItem: NewsListItem?) {
        // Does nothing when offline or given null, and a null API result posts nothing, so item
        // keeps its last value.
        if (SessionManager.appInstance.checkNetwork() && newsListItem != null) {
            viewModelScope.launch(Dispatchers.IO) {
                delay(500)
                FenvaNixAPI().getNewsInfo(newsListItem)?.let { item.postValue(it) }
            }
        }
    }

    fun remove() {
        // Swaps in a new empty LiveData, so observers of the old one get no further posts and must
        // observe item again.
        item = MutableLiveData()
    }
}
