package dev.fenvanix.client.dialogs

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import dev.fenvanix.client.R
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DomainSettingsDialog : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "DomainSettingsDialog"
    }

    override fun getTheme(): Int = R.style.CustomBottomSheetTheme

    private lateinit var ctx: AppCompatActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_domain_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity

        ((dialog as BottomSheetDialog).behavior).peekHeight = 1000

        initView()

        requireView().findViewById<MaterialButton>(R.id.ok_domain_settings).setOnClickListener {
            val url = (requireView().findViewById<TextInputLayout>(R.id.editText_domain_settings)).editText?.text.toString()
            if (url.isNotEmpty()) {
                if (url.contains(".") && url.contains("www") && url.contains("fenvanix")) {
                    checkDomain(url)
                } else {
                    SessionManager.appInstance.makeToast("Неправильная ссылка!")
                }
            } else {
                SessionManager.appInstance.makeToast("Необходимо заполнить это поле!")
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btn_restore_domain_settings).setOnClickListener {
            // This only refills the field with the default host. Nothing is saved until OK runs
            // the same check and connection test.
            val url = GlobalVariables.MAIN_URL_DEFAULT.replace("https://", "")
            (requireView().findViewById<TextInputLayout>(R.id.editText_domain_settings)).editText?.setText(
                Editable.Factory.getInstance().newEditable(url)
            )
        }

        requireView().findViewById<MaterialButton>(R.id.cancel_domain_settings).setOnClickListener {
            this.dismiss()
        }
    }

    private fun checkDomain(url: String) {
        // Strip scheme, slashes and colons, then force https
        var url = url.replace("/", "").replace("https", "").replace("http", "").replace(":", "")
        url = "https://$url"

        // lifecycleScope ties the test to this dialog's lifecycle, so the coroutine is cancelled
        // if the dialog is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            if (FenvaNixAPI().testConnection(url)) {
                // The domain is saved only after the test succeeds, so a failing domain is never
                // stored.
                PreferenceHelper.setDomain(url)
                this@DomainSettingsDialog.dismiss()
            } else {
                SessionManager.appInstance.makeToast("Этот домен заблокирован!")
            }
        }
    }

    private fun initView() {
        val url = GlobalVariables.MAIN_URL.replace("https://", "")
        (requireView().findViewById<TextInputLayout>(R.id.editText_domain_settings)).editText?.setText(
            Editable.Factory.getInstance().newEditable(url)
        )
        (requireView().findViewById<TextInputLayout>(R.id.editText_domain_settings)).helperText = "Пример: " + GlobalVariables.MAIN_URL_DEFAULT.replace("https://", "")
    }

}
