/*
 * Serializable value holder with ten String fields and a mutable watched flag, compared by value
 * through data-class equality.
 */
package dev.fenvanix.client.items

import java.io.Serializable

/**
 * Every property is var, so equals and hashCode change after an edit made while the item sits in a
 * hash set or map.
 */
data class NewSeriesItem (var name: String,
                          var nameEng: String,
                          var episode: String,
                          var releaseDate: String,
                          var rating: String,
                          var posterURL: String,
                          var episodeURL: String,
                          var comments: String,
                          var serieURL: String,
                          var episodeId: String,
                          var watched: Boolean
) : Serializable
