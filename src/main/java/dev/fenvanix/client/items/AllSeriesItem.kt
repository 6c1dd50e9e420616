/*
 * Holds one series entry in seven mutable fields; equality, copy and toString come from all of
 * them.
 */
package dev.fenvanix.client.items

data class AllSeriesItem(var name: String,
                         var nameEng: String,
                         var posterURL: String,
                         var rating: String,
                         var serieId: String,
                         var favorited: Boolean,
                         var serieURL: String)
