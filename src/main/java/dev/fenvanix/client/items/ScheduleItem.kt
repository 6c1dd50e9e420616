/*
 * Holds one schedule entry; no field has a default, so callers must pass all eight.
 */
package dev.fenvanix.client.items

data class ScheduleItem(
    var name: String,
    var episode: String,
    var releaseDate: String,
    var posterURL: String,
    var serieId: String,
    var episodeURL: String,
    var serieURL: String,
    var favorited: Boolean
)
