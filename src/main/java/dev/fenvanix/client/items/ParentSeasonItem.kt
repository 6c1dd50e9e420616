package dev.fenvanix.client.items

/**
 * seasonCount is text, not a number.
 */
data class ParentSeasonItem (var seasonCount: String,
                             var rating: String,
                             var seasonId: String,
                             var watched: Boolean,
                             var released: Boolean,
                             var episodeList: List <ChildEpisodeItem>
)
