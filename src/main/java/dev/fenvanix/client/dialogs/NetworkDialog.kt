package dev.fenvanix.client.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import dev.fenvanix.client.R
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.SessionManager

class NetworkDialog : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "NetworkDialog"
    }

    override fun getTheme(): Int = R.style.CustomBottomSheetTheme

    /**
     * Activity-scoped, so this is the same MainViewModel instance the host activity and its other
     * fragments use.
     */
    private val model: MainViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_network, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ((dialog as BottomSheetDialog).behavior).peekHeight = 1000

        // Retrying closes the sheet, checks the network afresh and recreates the host screen, so its
        // start work and lists load again; while still offline the check shows the sheet again.
        requireView().findViewById<MaterialButton>(R.id.reconnect_btn_network).setOnClickListener {

            dismiss()
            SessionManager.appInstance.checkNetwork()
            requireActivity().recreate()
        }
    }
}
