/*
 * Loads a series' details from serieURL on a background thread and posts them to serieItem.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SerieInfoViewModel : ViewModel() {

    /**
     * Must be set before getSerieInfo runs, or reading it inside the coroutine throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serieURL: String
    val serieItem = MutableLiveData<SerieItem>()

    fun getSerieInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!SessionManager.appInstance.checkNetwork()) return@launch
            // Only the URL is filled in the request item; when offline or given a null result,
            // nothing is posted.
            val item = FenvaNixAPI().getSerieInfo(
                SerieItem(
                    serieURL = serieURL
                )
            )
            if (item != null) {
                serieItem.postValue(item)
            }
        }
    }
}
