/*
 * Shows one series in a full-height bottom-sheet dialog, reading it from the series item held by
 * the activity-scoped MainViewModel. onCreateDialog registers a show listener that stretches and
 * expands the sheet, and onCreateView inflates the layout. onViewCreated then takes a one-time
 * snapshot of the item, fills the views through initView, and wires the season and genre lists,
 * the trailer button, the favourite toggle and the description switch. The favourite flag lives on
 * the item, and favorited() copies it onto the button's look.
 */
package dev.fenvanix.client.fragments

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.GenresAdapter
import dev.fenvanix.client.adapters.ParentSeasonAdapter
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.launch

class SerieInfoFragment : BottomSheetDialogFragment() {
    /**
     * Set in onViewCreated and used as the Glide context and the coroutine scope, so reading it
     * earlier throws.
     */
    private lateinit var ctx: AppCompatActivity
    private val model: MainViewModel by activityViewModels()
    /**
     * Snapshot taken once in onViewCreated; later changes in the view model do not reach this
     * sheet.
     */
    private lateinit var item: SerieItem

    companion object {
        const val TAG = "SerieInfoFragment"
    }

    /**
     * Only restyles the button and never changes the item. The default argument reads
     * item.favorited at call time, so calling with no argument after flipping the flag shows the
     * new state. Calling it before item is set throws.
     */
    private fun favorited(button: MaterialButton, value: Boolean = item.favorited) {
        if (value) {
            button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.star_24dp)
            button.iconTint =
                ContextCompat.getColorStateList(requireContext(), R.color.black)
            button.text = "Добавлено"
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
            button.backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), R.color.white)
            button.rippleColor =
                ContextCompat.getColorStateList(requireContext(), R.color.black)
        } else {
            button.icon =
                ContextCompat.getDrawable(requireContext(), R.drawable.star_border_grey_24dp)
            button.iconTint =
                ContextCompat.getColorStateList(requireContext(), R.color.white)
            button.text = "Добавить"
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            button.backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), R.color.colorOnPrimary)
            button.rippleColor =
                ContextCompat.getColorStateList(requireContext(), R.color.grey)
        }
    }

    /**
     * Copies fields into views with fresh lookups on every call. The HTML fields are parsed and
     * flattened to plain strings, which drops the markup, and the full and short description views
     * receive the same text.
     */
    private fun initView() {
        requireView().findViewById<TextView>(R.id.name_serie_info).text = item.name
        requireView().findViewById<TextView>(R.id.name_eng_serie_info).text = item.nameEng
        requireView().findViewById<TextView>(R.id.rating_serie_info).text = item.rating
        requireView().findViewById<TextView>(R.id.status_serie_info).text = item.serieStatus
        requireView().findViewById<TextView>(R.id.desc_serie_info).text =
            Html.fromHtml(item.serieDescription).toString()
        requireView().findViewById<TextView>(R.id.desc_mini_serie_info).text =
            Html.fromHtml(item.serieDescription).toString()
        requireView().findViewById<TextView>(R.id.serie_info_serie_info).text =
            Html.fromHtml(item.serieInfo).toString()
        Glide.with(ctx)
            .load(item.posterURL)
            .into(requireView().findViewById<ImageView>(R.id.poster_serie_info))
        Glide.with(ctx)
            .load(item.imageTrailerURL)
            .into(requireView().findViewById<ImageView>(R.id.cover_trailer_serie_info))
        // The background is picked by exact match on the status string: the two listed values give
        // red and blue, and any other value gives green.
        when (item.serieStatus) {
            "Завершен" -> {
                requireView().findViewById<TextView>(R.id.status_serie_info)
                    .setBackgroundResource(R.drawable.shape_serie_status_red)
            }
            "Между сезонами" -> {
                requireView().findViewById<TextView>(R.id.status_serie_info)
                    .setBackgroundResource(R.drawable.shape_serie_status_blue)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.status_serie_info)
                    .setBackgroundResource(R.drawable.shape_serie_status_green)
            }
        }
        // Brings the favourite button in line with the item's starting flag.
        favorited(requireView().findViewById(R.id.favorited_btn_serie_info))
    }

    // Stretches the bottom sheet to the full screen height and opens it expanded
    private fun onShow() {
        // The !! throws if the dialog is gone or has no sheet container with this id. This runs
        // from the show listener, when the dialog exists.
        val bottomSheet = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        bottomSheet.layoutParams.height = Resources.getSystem().displayMetrics.heightPixels
        // Assigning the params back through the setter requests a new layout, so the height change
        // made above takes effect.
        val layoutParams = bottomSheet.layoutParams
        bottomSheet.layoutParams = layoutParams
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // With collapsing skipped, dragging the sheet down hides it instead of stopping at a peek
        // height.
        behavior.skipCollapsed = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet container only exists once the dialog is shown, so sizing has to wait for this
        // listener.
        dialog.setOnShowListener { onShow() }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_serie_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity
        // Falls back to a default SerieItem when the model holds no value, so the lateinit is
        // always set before initView runs.
        item = model.serieItem.value ?: SerieItem()
        requireView().findViewById<MaterialToolbar>(R.id.toolbar_serie_info)
            .setNavigationOnClickListener {
                dismiss()
            }
        initView()
        requireView().findViewById<RecyclerView>(R.id.rv_parent_season_list).adapter =
            ParentSeasonAdapter(item.episodeList, view)
        // The genre list is hidden and takes no space when there are no genres.
        if (item.genresList.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rv_genres_serie_info).adapter =
                GenresAdapter(item.genresList)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_genres_serie_info).visibility =
                View.GONE
        }
        // INVISIBLE keeps the button's space in the layout, which GONE would not.
        if (item.trailerURL.isEmpty()) {
            requireView().findViewById<Button>(R.id.play_trailer_btn_serie_info).visibility =
                View.INVISIBLE
        } else {
            requireView().findViewById<Button>(R.id.play_trailer_btn_serie_info).setOnClickListener {
                SessionManager.appInstance.intentVideo(item.trailerURL)
            }
        }
        requireView().findViewById<MaterialButton>(R.id.favorited_btn_serie_info)
            .setOnClickListener {
                // Without network the tap does nothing. With network, the flag flips and the
                // button restyles at once, before the request launched below has run.
                if (SessionManager.appInstance.checkNetwork()) {
                    item.favorited = !item.favorited
                    favorited(
                        requireView().findViewById<MaterialButton>(R.id.favorited_btn_serie_info)
                    )
                    // Uses the activity's lifecycle scope, so the request outlives this sheet's
                    // dismissal and is cancelled only with the activity.
                    ctx.lifecycleScope.launch { FenvaNixAPI().addFavorited(item.serieId) }
                }
            }
        requireView().findViewById<MaterialCardView>(R.id.desc_btn_serie_info).setOnClickListener {
            // The full description's visibility decides the direction of the switch. Each tap
            // shows one of the two description views and hides the other.
            if (requireView().findViewById<TextView>(R.id.desc_serie_info).visibility == View.GONE) {
                requireView().findViewById<TextView>(R.id.desc_mini_serie_info).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.desc_serie_info).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.desc_serie_info).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.desc_mini_serie_info).visibility =
                    View.VISIBLE
            }
        }
    }
}
