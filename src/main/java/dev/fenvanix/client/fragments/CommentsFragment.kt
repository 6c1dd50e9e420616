/*
 * Shows a paged list of comments in a full-height bottom sheet and lets the user move between
 * pages and post a comment, with the data held in a CommentsViewModel shared with the host
 * activity. onViewCreated passes the id, url and type arguments to model.init, then observes
 * model.itemList. An empty emission asks the model for the first page. A non-empty one is appended
 * to the list the adapter shows, the page label is refreshed and the shimmer placeholder is
 * hidden. Each page button and the send button call showShimmer before asking the model, so the
 * next emission fills an emptied list.
 */
package dev.fenvanix.client.fragments

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.CommentsAdapter
import dev.fenvanix.client.items.CommentItem
import dev.fenvanix.client.models.CommentsViewModel

class CommentsFragment : BottomSheetDialogFragment() {

    /**
     * The adapter is built on this same list object, so the shown rows change only through addAll
     * or clear on it, followed by notifyDataSetChanged.
     */
    private var itemList = mutableListOf<CommentItem>()
    /**
     * Scoped to the host activity rather than this sheet, so its state outlives a dismissed sheet.
     */
    private val model by activityViewModels<CommentsViewModel>()
    private val adapter = CommentsAdapter(this.itemList)
    /**
     * Local copies of model.pageCount and model.page, refreshed by setPage. Both start at 1, so
     * the back and next buttons do nothing until the first page has arrived.
     */
    private var pageCount = 1
    private var pageLive = 1
    /**
     * The sheet container is resized in onShow, which runs on each show of the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { dialog -> dialog.setOnShowListener { onShow() } }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_comments, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_comments).startShimmer()
        requireView().findViewById<TextView>(R.id.page_count_comments).text = "-/-"
        // The non-null assertions throw if the fragment was not created through newInstance.
        model.init(
            arguments?.getString("id")!!,
            arguments?.getString("url")!!,
            arguments?.getString("type")!!
        )
        with(requireView().findViewById<RecyclerView>(R.id.rv_comments)) {
            adapter = this@CommentsFragment.adapter
        }

        // Appending gives exactly one page, because every request path clears itemList first in
        // showShimmer.
        model.itemList.observe(viewLifecycleOwner, Observer { newItemList ->
            if (newItemList.isEmpty()) model.getFirstCommentsList()
            else {
                this.itemList.addAll(newItemList)
                adapter.notifyDataSetChanged()
                setPage()
                hideShimmer()
            }
        })


        requireView().findViewById<MaterialToolbar>(R.id.toolbar_comments).setNavigationOnClickListener {
            dismiss()
        }

        requireView().findViewById<MaterialButton>(R.id.first_page_btn_comments).setOnClickListener {
            showShimmer()
            model.getFirstCommentsList()
        }
        requireView().findViewById<MaterialButton>(R.id.back_page_btn_comments).setOnClickListener {
            // Ignores back on page 1 and next on the last page, judged by the values cached by
            // setPage.
            if (pageLive != 1) {
                showShimmer()
                model.getBackCommentsList()
            }
        }
        requireView().findViewById<MaterialButton>(R.id.next_page_comments).setOnClickListener {
            if (pageLive != pageCount) {
                showShimmer()
                model.getNextCommentsList()
            }
        }
        requireView().findViewById<MaterialButton>(R.id.last_page_btn_comments).setOnClickListener {
            showShimmer()
            model.getLastCommentsList()
        }
        requireView().findViewById<MaterialButton>(R.id.send_btn_comments).setOnClickListener {
            showShimmer()
            hideKeyboard()
            // The text is read before it is cleared on the next line, so this order must stay.
            model.sendComment(requireView().findViewById<EditText>(R.id.editText_comments).text.toString())
            requireView().findViewById<EditText>(R.id.editText_comments).text.clear()
            requireView().findViewById<RecyclerView>(R.id.rv_comments).scrollToPosition(itemList.lastIndex)
        }
    }

    private fun hideShimmer() {
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_comments).stopShimmer()
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_comments).visibility = View.GONE
    }

    private fun setPage() {
        pageCount = model.pageCount
        pageLive = model.page
        requireView().findViewById<TextView>(R.id.page_count_comments).text = "${pageLive}/${pageCount}"
    }

    /**
     * Clearing the list here is what lets the observer append without mixing in rows from the
     * previous page.
     */
    private fun showShimmer() {
        itemList.clear()
        adapter.notifyDataSetChanged()
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_comments).visibility = View.VISIBLE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_comments).startShimmer()
    }

    // Stretches the bottom sheet to the full screen height and opens it expanded.
    private fun onShow() {
        val sheet = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        val layoutParams = sheet.layoutParams
        // Uses the whole screen height from the system display metrics, not the window's own size.
        layoutParams.height = Resources.getSystem().displayMetrics.heightPixels
        sheet.layoutParams = layoutParams
        BottomSheetBehavior.from(sheet).apply {
            // With skipCollapsed, dragging the sheet down hides it without stopping at a collapsed
            // height.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the fragment root view's window token to close the soft keyboard.
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    companion object {
        const val TAG = "CommentsFragment"

        @JvmStatic
        fun newInstance(id: String, url: String, type: String) = CommentsFragment().apply {
            arguments = Bundle().apply {
                putString("id", id)
                putString("url", url)
                putString("type", type)
            }
        }
    }
}
