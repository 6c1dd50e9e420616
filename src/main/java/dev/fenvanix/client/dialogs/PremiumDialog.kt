/*
 * Shows a bottom-sheet dialog that explains the paid version in rendered HTML and lets the user
 * either close it or try to activate the key app. Activation first checks that the key package is
 * installed and then launches it through an implicit intent. If that works, the user is signed out
 * and sent to the login screen. If the package is missing or the launch throws, the Play Store
 * page opens and a toast is shown. On Android TV the sheet opens fully expanded.
 */
package dev.fenvanix.client.dialogs

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dev.fenvanix.client.R
import dev.fenvanix.client.activities.LoginActivity
import dev.fenvanix.client.androidtv.activities.LoginTVActivity
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.android.synthetic.main.dialog_premium.view.*

import net.nightwhistler.htmlspanner.HtmlSpanner

class PremiumDialog : BottomSheetDialogFragment() {

    /**
     * Every bottom sheet in this package uses the same custom theme, so it looks the same as the
     * sort dialog.
     */
    override fun getTheme(): Int {
        return R.style.CustomBottomSheetTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_premium, container, false)
    }

    companion object {
        const val TAG = "PremiumDialog"
    }

    /**
     * Clears the stored preferences and then opens a fresh login screen, choosing the TV or touch
     * login activity by device type. The host activity is finished so the back button cannot
     * return to a screen from the old session.
     */
    private fun exitAccount() {
        PreferenceHelper.clean()
        val intent: Intent = if (SessionManager.appInstance.isAndroidTV()) {
            Intent(activity, LoginTVActivity::class.java)
        } else {
            Intent(activity, LoginActivity::class.java)
        }
        intent.action = "dev.fenvanix.client.LOGIN"
        startActivity(intent)
        activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On TV there is no drag gesture, so the sheet is forced open. Otherwise the lower buttons
        // might sit below the peek height.
        if (GlobalVariables.isAndroidTV()) {
            (dialog as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // HtmlSpanner turns the markup, including the bullet lists and the download anchor, into
        // styled spans for the TextView.
        requireView().instruction_text.text = HtmlSpanner().fromHtml("<p><b>Отличия от бесплатной версии:</b></p>\n" +
                "<ul style=\"list-style-type: disc;\">\n" +
                "<li>Комментарии</li>\n" +
                "<li>Качество 1080p (Torrent)</li>\n" +
                "<li>Сортировка списка сериалов и новостей</li>\n" +
                "<li>Новости</li>\n" +
                "<li>Список может меняться</li>\n" +
                "</ul>" +
                "Покупкой платной версии, Вы материально поддержите меня и поможете мне в дальнейшем развитии.\n" +
                "<p>Чтобы активировать полную версию, Вам необходимо:</p>\n" +
                "<ul>\n" +
                "<li>Купить и установить приложение-ключ из Play Маркета (<a href=\"https://play.google.com/store/apps/details?id=dev.fenvanix.plus\"><b>Скачать</b></a>)</li>\n" +
                "<li>Нажать кнопку \"Активировать\"</li>\n" +
                "<li>Войти в свой аккаунт FenvaNix.TV</li>\n" +
                "<li>Готово!</li>\n" +
                "</ul>\n" +
                "<b>Важно! </b>Вам необходимо будет повторно войти в свой аккаунт FenvaNix.TV! Также не нужно удалять приложение-ключ после активации, иначе все пропадет и нужно делать все заново!")
        // Without LinkMovementMethod the anchor is drawn as a link but does nothing when tapped.
        requireView().instruction_text.movementMethod = LinkMovementMethod.getInstance()


        requireView().cancel_btn_premium.setOnClickListener {
            dismiss()
        }


        requireView().activate_btn_premium.setOnClickListener {
            // Comparing with true makes a null result take the same branch as false.
            if (SessionManager.appInstance.isPackageInstalled("dev.fenvanix.plus") == true) {
                // The implicit action only resolves if the key app registers it, so startActivity
                // can throw even when the package exists.
                try {
                    val intent = Intent()
                    intent.action = "dev.fenvanix.plus.TEST"
                    startActivity(intent)
                    exitAccount()
                } catch (e: Exception) {
                    e.printStackTrace()
                    openPlayStore()
                    SessionManager.appInstance.makeToast("Сначала необходимо купить полную версию!")
                }
            } else {
                openPlayStore()
                SessionManager.appInstance.makeToast("Сначала необходимо купить полную версию!")
            }
        }
    }

    private fun openPlayStore() {
        SessionManager.appInstance.intentURL("https://play.google.com/store/apps/details?id=dev.fenvanix.plus")
    }
}
