/*
 * Immutable username and password pair; equality and hashing compare both values.
 */
package dev.fenvanix.client.items

data class DatabaseItem(
    val username: String,
    val password: String
)
