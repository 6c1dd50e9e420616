/*
 * Holds one series as mutable fields: listing data, details, genres, and its seasons as
 * ParentSeasonItem values.
 */
package dev.fenvanix.client.items

/**
 * Every field has an empty default, so SerieItem() builds a blank item to fill in later.
 */
data class SerieItem(
    var name: String= "",
    var nameEng: String = "",
    var posterURL: String = "",
    var rating: String = "",
    var serieId: String = "",
    var favorited: Boolean = false,

    var serieStatus: String = "",
    var serieInfo: String = "",
    var serieDescription: String = "",
    var imageTrailerURL: String = "",
    var serieURL: String = "",
    var trailerURL: String = "",
    var genresList: List<String> = emptyList(),

    var episodeList: List<ParentSeasonItem> = emptyList(),
)
