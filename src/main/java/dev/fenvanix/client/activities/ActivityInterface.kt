/*
 * Declares the contract for loading a page's HTML while showing a progress view.
 */
package dev.fenvanix.client.activities

import android.view.View

interface ActivityInterface {

      fun getHTML(iframeURL: String, progressBar: View)
}
