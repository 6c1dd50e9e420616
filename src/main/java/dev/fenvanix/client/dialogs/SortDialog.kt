/*
 * Bottom-sheet dialog for choosing a list sort order and a category filter as two chip groups,
 * with a switch that marks the pair as the saved default. The current choice is read from the
 * activity-scoped view model and shown in the chips. Each chip change updates the switch so it
 * shows whether the selection matches the stored default. Pressing OK writes the pair to
 * preferences only when the switch is on, then always pushes it to the view model and closes.
 */
package dev.fenvanix.client.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.ChipGroup

import dev.fenvanix.client.R
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.android.synthetic.main.dialog_sort.view.*

class SortDialog : BottomSheetDialogFragment() {

    // Scoped to the host activity, so the list screen that owns the model sees the new sort right
    // away.
    private val model: MainViewModel by activityViewModels()

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_sort, container, false);
    }

    companion object {
        const val TAG = "SortDialog"
    }

    // Maps the checked chip to the numeric category id: new→1, filming→2, finished→5,
    // favorites→99. Any other chip, or no checked chip, falls back to 0, the "all" id.
    private fun getCategoryId(): Int {
        return when (requireView().chip_group_category.checkedChipId) {
            R.id.new_category_chip -> 1
            R.id.filming_category_chip -> 2
            R.id.finished_category_chip -> 5
            R.id.favorites_category_chip -> 99
            else -> 0
        }
    }

    // Rating→1, word→2, and anything else, including the date chip, gives 3.
    private fun getSortId(): Int {
        return when (requireView().chip_group_sort.checkedChipId) {
            R.id.word_sort_chip -> 2
            R.id.rating_sort_chip -> 1
            else -> 3
        }
    }

    private fun setSort() {
        val sortId = getSortId()
        val categoryId = getCategoryId()
        if (requireView().switch_default_sort.isChecked == true) {
            PreferenceHelper.setSortPref(sortId, categoryId)
        }
        model.setSort(sortId, categoryId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Forces a large peek height on TV so almost the whole sheet is visible without dragging.
        if (GlobalVariables.isAndroidTV()) {
            (dialog as BottomSheetDialog).behavior.peekHeight = 2000
        }

        // Read once here, so the checks below compare against the default as it was when the
        // dialog opened.
        val defaultSort = PreferenceHelper.sortPref

        requireView().switch_default_sort.isChecked =
                model.sortId == defaultSort.first && model.categoryId == defaultSort.second

        requireView().chip_group_sort.setOnCheckedChangeListener { chipGroup: ChipGroup, i: Int ->
            val sortId = getSortId()
            val categoryId = getCategoryId()
            requireView().switch_default_sort.isChecked =
                sortId == defaultSort.first && categoryId == defaultSort.second
        }

        requireView().chip_group_category.setOnCheckedChangeListener { chipGroup: ChipGroup, i: Int ->
            val sortId = getSortId()
            val categoryId = getCategoryId()
            requireView().switch_default_sort.isChecked =
                sortId == defaultSort.first && categoryId == defaultSort.second
        }

        // The chip listeners are already attached, so checking a chip here also re-runs the switch
        // check. An unknown id such as 7 selects the date chip, and OK would then save 3.
        when (model.sortId) {
            1 -> {
                requireView().rating_sort_chip.isChecked = true
            }
            2 -> {
                requireView().word_sort_chip.isChecked = true
            }
            3 -> {
                requireView().date_sort_chip.isChecked = true
            }
            else -> {
                requireView().date_sort_chip.isChecked = true
            }
        }

        when (model.categoryId) {
            1 -> {
                requireView().new_category_chip.isChecked = true
            }
            2 -> {
                requireView().filming_category_chip.isChecked = true
            }
            5 -> {
                requireView().finished_category_chip.isChecked = true
            }
            99 -> {
                requireView().favorites_category_chip.isChecked = true
            }
            0 -> {
                requireView().all_category_chip.isChecked = true
            }
            else -> {
                requireView().all_category_chip.isChecked = true
            }
        }

        // Applies the choice first, because dismiss destroys the view that the getters read
        // through requireView.
        requireView().ok_btn_sort.setOnClickListener {
            setSort()
            dismiss()
        }
    }
}
