/*
 * Pages through comments for one target, keeping page and pageCount in fields and publishing each
 * fetched page through itemList. Each navigation method runs on the IO dispatcher, moves page,
 * fetches that page and, if the result is non-empty, takes pageCount from its first item and posts
 * the list. init must be called before any fetch, as reading an unset lateinit field throws.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.CommentItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CommentsViewModel : ViewModel() {
    val itemList = MutableLiveData<List<CommentItem>>()
    var page = 1
    var pageCount = 1
    lateinit var url: String
    lateinit var type: String
    lateinit var id: String

    init {
        page = 1
        pageCount = 1
        itemList.value = ArrayList()
    }

    fun getBackCommentsList() {
        viewModelScope.launch(Dispatchers.IO) {
            // Page 1 is the lower bound; at it the call does nothing.
            if (page != 1) {
                page--
                val response =
                    FenvaNixAPI().getCommentsList(url, page, id, type)
                if (!response.isNullOrEmpty()) {
                    pageCount = response.first().pageCount
                    itemList.postValue(response)
                }
            }
        }
    }

    fun getFirstCommentsList() {
        viewModelScope.launch(Dispatchers.IO) {
            page = 1
            val response =
                FenvaNixAPI().getCommentsList(url, page, id, type)
            if (!response.isNullOrEmpty()) {
                pageCount = response.first().pageCount
                itemList.postValue(response)
            }
        }
    }

    fun getLastCommentsList() {
        viewModelScope.launch(Dispatchers.IO) {
            // Relies on pageCount from the latest reply, so before any fetch this loads page 1.
            page = pageCount
            val response =
                FenvaNixAPI().getCommentsList(url, page, id, type)
            if (!response.isNullOrEmpty()) {
                pageCount = response.first().pageCount
                itemList.postValue(response)
            }
        }
    }

    fun getNextCommentsList() {
        viewModelScope.launch(Dispatchers.IO) {
            // Stops at pageCount; for example, on page 3 of 3 nothing is fetched.
            if (page != pageCount) {
                page++
                val response =
                    FenvaNixAPI().getCommentsList(url, page, id, type)
                if (!response.isNullOrEmpty()) {
                    pageCount = response.first().pageCount
                    itemList.postValue(response)
                }
            }
        }
    }

    fun init(
        id: String,
        url: String,
        type: String
    ) {
        // Clears the current list in place
        @Suppress("UNCHECKED_CAST")
        (itemList.value as MutableList<CommentItem>?)?.clear()
        this.id = id
        this.url = url
        this.type = type
    }

    fun sendComment(text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            FenvaNixAPI().sendComment(text, id)
            // Runs only after sendComment returns, since both are in the same coroutine; it starts
            // its own coroutine to load the last page.
            getLastCommentsList()
        }
    }
}
