/*
 * A bottom sheet that shows an update changelog rendered from HTML, with a button that opens the
 * update URL. newInstance stores both strings in the fragment arguments, which Android keeps when
 * it recreates the fragment. onViewCreated reads them back and falls back to empty strings when
 * they are missing. Cancel only dismisses the sheet.
 */
package dev.fenvanix.client.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

import dev.fenvanix.client.R
import dev.fenvanix.client.singletons.GlobalVariables

import net.nightwhistler.htmlspanner.HtmlSpanner

class UpdateDialog : BottomSheetDialogFragment() {
    override fun getTheme(): Int {
        return R.style.CustomBottomSheetTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_update, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast relies on BottomSheetDialogFragment creating a BottomSheetDialog. On TV the
        // sheet opens fully expanded instead of at its peek height.
        if (GlobalVariables.isAndroidTV()) {
            (dialog as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }


        val changelog = arguments?.getString("changelog") ?: ""
        val update_url = arguments?.getString("update_url") ?: ""

        requireView().findViewById<TextView>(R.id.changelog_text_update).text =
            HtmlSpanner().fromHtml(changelog)
        // LinkMovementMethod makes the links in the rendered changelog respond to taps.
        requireView().findViewById<TextView>(R.id.changelog_text_update).movementMethod =
            LinkMovementMethod.getInstance()

        requireView().findViewById<MaterialButton>(R.id.cancel_btn_update)
            .setOnClickListener { dismiss() }
        // Opens update_url in whichever app handles ACTION_VIEW for it, and leaves the sheet open.
        requireView().findViewById<MaterialButton>(R.id.update_btn_update)
            .setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update_url))) }
    }

    companion object {
        @JvmStatic
        fun newInstance(changelog: String, update_url: String): UpdateDialog {
            val fragment = UpdateDialog()
            val args = Bundle()
            args.putString("changelog", changelog)
            args.putString("update_url", update_url)
            fragment.arguments = args
            return fragment
        }

        /**
         * Tag to pass when showing the sheet through a FragmentManager.
         */
        const val TAG = "UpdateDialog"
    }
}
