/*
 * An empty ViewModel with no state or behaviour of its own.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.ViewModel

class SearchViewModel : ViewModel()
