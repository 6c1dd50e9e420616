/*
 * Keeps a paged news list for one category. Each getNewsList call appends the next page and
 * advances page. refresh clears the list back to page 1, and setSort changes the category and
 * raises the refresh flag. Because the list is changed in place, notifyObserver re-sets it so
 * observers still hear of each change.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.NewsListItem
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NewsListViewModel : ViewModel() {
    val itemList = MutableLiveData<MutableList<NewsListItem>>()
    val refresh = MutableLiveData<Boolean>()
    var page = 1
    var categoryId = 0

    init {
        itemList.value = mutableListOf()
        refresh.value = false
    }

    // Re-sets the current value so observers are notified of in-place changes
    private fun <T> MutableLiveData<T>.notifyObserver() {
        this.value = this.value
    }

    fun getNewsList() {
        if (SessionManager.appInstance.checkNetwork()) {
            viewModelScope.launch(Dispatchers.Main) {
                val response = FenvaNixAPI().getNewsList(page, categoryId)
                // A null response leaves page unchanged, so the same page is requested on the next
                // call.
                response?.run {
                    page++
                    itemList.value?.addAll(response)
                    itemList.notifyObserver()
                }
            }
        }
    }

    fun refresh() {
        page = 1
        itemList.value?.clear()
        itemList.notifyObserver()
    }

    fun setSort(category: Int = 0) {
        categoryId = category
        // Only sets the flag: the list and page stay as they are until refresh is called.
        refresh.value = true
    }
}
