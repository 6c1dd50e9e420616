/*
 * Read-only Serializable value holder of eight String fields, compared by value.
 */
package dev.fenvanix.client.items

import java.io.Serializable

/**
 * All properties are val, so a changed item must be made with copy().
 */
data class NewsListItem (val title: String,
                         val date: String,
                         val description: String,
                         val commentsCount: String,
                         val categories: String,
                         val coverURL: String,
                         val newsURL: String,
                         val newsId: String
) : Serializable
