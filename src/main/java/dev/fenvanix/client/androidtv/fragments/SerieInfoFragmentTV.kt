/*
 * Shows the details of one series on a TV layout, taking the series from the activity-scoped
 * MainViewModel once the view exists. onViewCreated must set ctx and item before calling initView,
 * because initView and favorited both read them. initView fills the texts, images, status badge
 * and favourite button. onViewCreated then wires the genres list, trailer button, favourite
 * toggle, description toggle and the jump to the season list. Every listener works on the same
 * item instance, so a favourite toggle changes the object the fragment holds.
 */
package dev.fenvanix.client.androidtv.fragments

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.GenresAdapter
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.launch

class SerieInfoFragmentTV : Fragment() {
    /**
     * Scoped to the activity, so the series chosen by another fragment of the same activity is
     * visible here.
     */
    private val model : MainViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx : AppCompatActivity
    private lateinit var item: SerieItem

    /**
     * When value is true the button shows as added: filled star, black text and icon on a white
     * background. When false it shows an outlined star with white text on colorOnPrimary. The
     * default argument reads item.favorited at call time, so item must already be set.
     */
    private fun favorited(button : MaterialButton, value : Boolean = item.favorited){
        if(value){
            button.apply {
                icon =  ContextCompat.getDrawable(requireContext(), R.drawable.star_24dp)
                iconTint = ContextCompat.getColorStateList(requireContext(), R.color.black)
                text = "Добавлено"
                setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.white)
                rippleColor = ContextCompat.getColorStateList(requireContext(), R.color.black)
            }
        }else{
            button.apply {
                icon =  ContextCompat.getDrawable(requireContext(), R.drawable.star_border_grey_24dp)
                iconTint = ContextCompat.getColorStateList(requireContext(), R.color.white)
                text = "Добавить"
                setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.colorOnPrimary)
                rippleColor = ContextCompat.getColorStateList(requireContext(), R.color.grey)
            }
        }
    }

    /**
     * Each view is found by id in the inflated layout. HTML descriptions are rendered and then
     * flattened with toString, which drops styling spans.
     */
    private fun initView(){
        requireView().findViewById<TextView>(R.id.name_serie_info_tv).text = item.name
        requireView().findViewById<TextView>(R.id.name_eng_serie_info_tv).text = item.nameEng
        requireView().findViewById<TextView>(R.id.rating_serie_info_tv).text = item.rating
        requireView().findViewById<TextView>(R.id.status_serie_info_tv).text = item.serieStatus
        requireView().findViewById<TextView>(R.id.desc_serie_info_tv).text = Html.fromHtml(
            item.serieDescription
        ).toString()
        // The short and full description views receive the same text. The description card
        // listener decides which one is visible.
        requireView().findViewById<TextView>(R.id.desc_mini_serie_info_tv).text = Html.fromHtml(
            item.serieDescription
        ).toString()
        requireView().findViewById<TextView>(R.id.serie_info_tv_serie_info_tv).text = Html.fromHtml(
            item.serieInfo
        ).toString()

        Glide.with(ctx).load(item.posterURL).into(requireView().findViewById<ImageView>(R.id.poster_serie_info_tv))
        Glide.with(ctx).load(item.imageTrailerURL).into(requireView().findViewById<ImageView>(R.id.cover_trailer_serie_info_tv))

        // Badge colour follows the series status
        when(item.serieStatus){
            "Завершен" -> {
                // The match is exact string equality.
                requireView().findViewById<TextView>(R.id.status_serie_info_tv)
                    .setBackgroundResource(R.drawable.shape_serie_status_red)
            }
            "Между сезонами" -> {
                requireView().findViewById<TextView>(R.id.status_serie_info_tv)
                    .setBackgroundResource(R.drawable.shape_serie_status_blue)
            }
            else -> {
                // Any status other than the two listed gets the green badge, including an empty
                // one.
                requireView().findViewById<TextView>(R.id.status_serie_info_tv)
                    .setBackgroundResource(R.drawable.shape_serie_status_green)
            }
        }

        // No value is passed, so the button mirrors item.favorited.
        favorited(requireView().findViewById(R.id.favorited_btn_serie_info_tv))
    }

    companion object {
        const val TAG = "SerieInfoFragmentTV"

        /**
         * Exposes the factory as a static method for Java callers.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SerieInfoFragmentTV().apply { arguments = Bundle().apply {} }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_serie_info_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        ctx = activity as AppCompatActivity
        // A null model value falls back to a default SerieItem, so the code below runs on its
        // default fields instead of crashing.
        item = model.serieItem.value ?: SerieItem()
        initView()

        // With an empty list the RecyclerView is set to GONE, so it takes no space.
        if(item.genresList.isNotEmpty()){
            requireView().findViewById<RecyclerView>(R.id.rv_genres_serie_info_tv).apply {
                adapter = GenresAdapter(item.genresList)
            }
        }else{
            requireView().findViewById<RecyclerView>(R.id.rv_genres_serie_info_tv).visibility = View.GONE
        }

        if(item.trailerURL.isEmpty()){
            // INVISIBLE keeps the button's space, so the surrounding layout does not shift.
            requireView().findViewById<Button>(R.id.play_trailer_btn_serie_info_tv).visibility = View.INVISIBLE
        }else{
            requireView().findViewById<Button>(R.id.play_trailer_btn_serie_info_tv).setOnClickListener{
                // The trailer URL is handed to the app instance's intentVideo.
                SessionManager.appInstance.intentVideo(item.trailerURL)
            }
        }

        requireView().findViewById<MaterialButton>(R.id.favorited_btn_serie_info_tv).setOnClickListener {
            // If checkNetwork returns false, the click does nothing and both the flag and the
            // button stay as they were.
            if(SessionManager.appInstance.checkNetwork()){
                // The flag is flipped and the button restyled before the request, so the UI
                // changes at once. The request then runs in the activity's lifecycleScope, so it
                // outlives this fragment's view but is cancelled with the activity.
                item.favorited = !item.favorited
                favorited(requireView().findViewById(R.id.favorited_btn_serie_info_tv))
                ctx.lifecycleScope.launch {
                    FenvaNixAPI().addFavorited(item.serieId)
                }
            }
        }

        // Switch between the short and the full description
        requireView().findViewById<MaterialCardView>(R.id.desc_btn_serie_info_tv).setOnClickListener {
            // The full description's visibility serves as the toggle state. GONE means the short
            // text is showing, and each click swaps the two views.
            if(requireView().findViewById<TextView>(R.id.desc_serie_info_tv).visibility == View.GONE){
                requireView().findViewById<TextView>(R.id.desc_mini_serie_info_tv).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.desc_serie_info_tv).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.desc_serie_info_tv).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.desc_mini_serie_info_tv).visibility = View.VISIBLE
            }
        }

        // Navigates to the season list destination by its id.
        requireView().findViewById<MaterialButton>(R.id.toSeasonList_btn_serie_info_tv)
            .setOnClickListener { findNavController().navigate(R.id.seasonListFragmentTV) }
    }
}
