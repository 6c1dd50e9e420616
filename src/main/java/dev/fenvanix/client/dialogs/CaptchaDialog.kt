package dev.fenvanix.client.dialogs

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputLayout

import dev.fenvanix.client.R
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.models.LoginViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * When error is true, the field shows a wrong-code message, for a retry after a rejected code.
 * The flag is kept in the arguments, so a dialog the system recreates keeps it.
 */
class CaptchaDialog(): BottomSheetDialogFragment() {

    constructor(error: Boolean) : this() { arguments = Bundle().apply { putBoolean("error", error) } }

    companion object { const val TAG = "CaptchaDialog" }

    private val error: Boolean get() = requireArguments().getBoolean("error")

    private val model: LoginViewModel by activityViewModels()

    /**
     * Runs in the fragment's lifecycle scope, so a pending load is cancelled when the dialog is
     * destroyed.
     */
    private fun setCaptcha() {
        lifecycleScope.launch (Dispatchers.Main) {
            val image_captcha: Bitmap? =
                FenvaNixAPI().getCaptcha()
            requireView().findViewById<ImageView>(R.id.image_captcha)
                .setImageBitmap(image_captcha)
        }
    }

    override fun getTheme(): Int = R.style.CustomBottomSheetTheme

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_captcha, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = activity as AppCompatActivity
        // Value is in pixels, so the sheet opens this tall instead of the default peek height.
        (dialog as BottomSheetDialog).behavior.peekHeight = 1000

        //Set image
        setCaptcha()
        // Tapping the image fetches a new captcha.
        requireView().findViewById<ImageView>(R.id.image_captcha).setOnClickListener {
            setCaptcha()
        }

        if (error)
            requireView().findViewById<TextInputLayout>(R.id.captcha_editText).error =
                "Неверный код с картинки!"

        // The view model is shared with the activity, so the login started here outlives the
        // dismiss that follows. The dismiss is carried out at once, so that the answer finds no
        // sheet and the activity shows a new one. A null editText is sent as the text "null".
        requireView().findViewById<Button>(R.id.sign_captcha).setOnClickListener {
            ctx.findViewById<ProgressBar>(R.id.progress_bar_login).visibility =
                ProgressBar.VISIBLE
            model.captchaLogin(
                requireView().findViewById<TextInputLayout>(R.id.captcha_editText).editText?.text.toString()
            )
            dismiss()
            parentFragmentManager.executePendingTransactions()
        }

    }
}
