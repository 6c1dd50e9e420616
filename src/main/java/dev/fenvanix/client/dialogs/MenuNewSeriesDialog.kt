/*
 * Shows a bottom-sheet action menu for one NewSeriesItem, which newInstance stores in the
 * arguments bundle and onCreate reads back before any view exists. onViewCreated decides which
 * buttons appear: comments only off Android TV for premium users, the watched toggle only on
 * Android TV, and the series button always. Opening the series fetches its info on an IO thread,
 * posts it to the activity-scoped MainViewModel, then on the main thread opens the info screen and
 * stops the activity's refresh indicator. Each action that finishes dismisses the sheet.
 */
package dev.fenvanix.client.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import dev.fenvanix.client.R
import dev.fenvanix.client.androidtv.activities.HomeTVActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.CommentsFragment
import dev.fenvanix.client.fragments.SerieInfoFragment
import dev.fenvanix.client.items.NewSeriesItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MenuNewSeriesDialog : BottomSheetDialogFragment() {
    /**
     * Set only in onCreate from the arguments, so the sheet must be built through newInstance or
     * the cast there fails.
     */
    private lateinit var item: NewSeriesItem
    /**
     * Scoped to the hosting activity, so the series info posted here is shared with other
     * fragments of that activity.
     */
    val model: MainViewModel by activityViewModels()
    /**
     * Picks the watched button label from the item's current flag; it runs once in onViewCreated,
     * and the TV toggle dismisses the sheet rather than relabelling it.
     */
    private fun setWatched() {
        if (item.watched){
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_new_series).text = "Убрать из просмотренных"
        }else{
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_new_series).text ="Добавить в просмотренные"
        }
    }


    override fun getTheme(): Int {
        return R.style.CustomBottomSheetTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "item" argument yields null, and casting null to this non-null type throws.
        item = arguments?.getSerializable("item") as NewSeriesItem
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.dialog_menu_new_series, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
     super.onViewCreated(view, savedInstanceState)
     val behavior = (dialog as BottomSheetDialog).behavior
     // The value is in pixels, not dp, so the collapsed height looks different across screen
     // densities.
     behavior.peekHeight = 600
     // Handlers below reach the activity through this reference for views, fragment managers and
     // coroutines that must outlive the sheet.
     val ctx = activity as AppCompatActivity
     if(!GlobalVariables.isAndroidTV()){
         if(GlobalVariables.isPremium())
            requireView().findViewById<MaterialButton>(R.id.toComments_btn_new_series).visibility = View.VISIBLE
         else
             requireView().findViewById<MaterialButton>(R.id.toComments_btn_new_series).visibility = View.GONE
     }else{
         requireView().findViewById<MaterialButton>(R.id.toComments_btn_new_series).visibility = View.GONE
     }
        setWatched()

     requireView().findViewById<MaterialButton>(R.id.toSerie_btn_new_series).setOnClickListener {
         // Without a network the click does nothing: no indicator, no request and no dismiss.
         if(SessionManager.appInstance.checkNetwork()){
             var swipeRefreshLayout: SwipeRefreshLayout = ctx.findViewById(R.id.swipe_refresh_new_series)
             swipeRefreshLayout.isRefreshing = true
             // The activity's scope is used so the load, and the indicator's stop below, are not
             // cancelled when the sheet is swiped away first.
             ctx.lifecycleScope.launch(Dispatchers.IO) {
                 val serie = SerieItem(
                     name = item.name,
                     serieURL = item.serieURL
                 )
                 // postValue is needed because this runs on an IO thread, where setting the value
                 // directly is not allowed.
                 model.serieItem.postValue(FenvaNixAPI().getSerieInfo(serie))
                 withContext(Dispatchers.Main) {
                     // On TV the activity must be a HomeTVActivity, whose navController shows the
                     // info destination; elsewhere the info opens as a dialog fragment.
                     if(GlobalVariables.isAndroidTV()) {
                         (ctx as HomeTVActivity).navController.navigate(R.id.serieInfoFragmentTV)
                     } else{
                         SerieInfoFragment().show(ctx.supportFragmentManager, "SerieInfoFragment")
                     }
                         // Looked up again on the main thread from the activity, whose views
                         // outlive this sheet.
                         swipeRefreshLayout = ctx.findViewById(R.id.swipe_refresh_new_series)
                         swipeRefreshLayout.isRefreshing = false
                         dismiss()
                 }
             }

         }
     }

        requireView().findViewById<MaterialButton>(R.id.toComments_btn_new_series).setOnClickListener {
            // The comments target is the episode, not the series, and the button is shown only to
            // premium users off TV.
            CommentsFragment.newInstance(item.episodeId, item.episodeURL, "episode").show(
                ctx.supportFragmentManager,
                "CommentsFragment"
            )
            dismiss()
        }
        if(GlobalVariables.isAndroidTV()){
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_new_series).setOnClickListener {
                // The flag is flipped before the request, so the value sent and the toast both
                // reflect the new state; an unwatched item sends true and shows the "added" toast.
                item.watched = !item.watched
                // The activity scope keeps the request from being cancelled by the dismiss() just
                // below.
                ctx.lifecycleScope.launch {
                    FenvaNixAPI().addWatched(item.episodeId, item.watched)
                }
                if(item.watched)
                SessionManager.appInstance.makeToast("Добавлено в просмотренные!")
                else
                    SessionManager.appInstance.makeToast("Убрано из просмотренных!")
                dismiss()
            }
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_new_series).visibility = View.VISIBLE
        }else{
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_new_series).visibility = View.GONE
        }
    }


    companion object {

        const val TAG = "MenuNewSeriesDialog"

        @JvmStatic
        fun newInstance(item: NewSeriesItem): MenuNewSeriesDialog {
            val dialog = MenuNewSeriesDialog()
            val args = Bundle()
            // The key must match the one onCreate reads; fragment arguments are kept when the
            // fragment is recreated.
            args.putSerializable("item", item)
            dialog.arguments = args
            return dialog
        }
    }
}
