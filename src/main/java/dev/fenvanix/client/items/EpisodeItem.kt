/*
 * Mutable episode record with a no-argument constructor, since every field has a default: strings
 * start empty, so any field can be filled in later, watched starts false and released starts true.
 */
package dev.fenvanix.client.items

data class EpisodeItem(
    var name: String = "",
    var nameEng: String = "",
    var title: String = "",
    var episode: String = "",
    var posterURL: String = "",
    var rating: String = "",
    var myRating: String = "",
    var ratingId: String = "",
    var episodeURL: String = "",
    var serieURL: String = "",
    var episodeInfo: String = "",
    var episodeId: String = "",
    var comments: String = "",
    var watched: Boolean = false, //marker for status
    var released: Boolean = true
)
