/*
 * Stand-in for the HtmlSpanner library (net.nightwhistler.htmlspanner), of which no build is served
 * by a package registry. It holds only the member the app calls and hands the HTML on to the
 * platform's android.text.Html.
 */
package net.nightwhistler.htmlspanner

import android.text.Html
import android.text.Spannable
import android.text.SpannableString

class HtmlSpanner {

    fun fromHtml(html: String): Spannable =
        SpannableString(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY))
}
