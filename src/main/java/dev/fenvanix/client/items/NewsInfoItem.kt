/*
 * Pairs one NewsListItem with its TextBlock list; not Serializable itself.
 */
package dev.fenvanix.client.items

data class NewsInfoItem (val listItem: NewsListItem,
                         var textBlock: List<TextBlock>
)
