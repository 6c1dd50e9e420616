/*
 * Shows a single news item. Header fields come straight from the NewsListItem stored in the
 * arguments, while the article body is requested from the activity-scoped NewsInfoViewModel and
 * built only when its item LiveData emits. The body is built by appending generated text, image
 * and video views to one LinearLayout, and a shimmer placeholder runs until then. Shared-element
 * names come from an optional two-string array. The enter transition is postponed in onCreate and
 * resumed at the end of onViewCreated.
 */
package dev.fenvanix.client.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.transition.TransitionInflater

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import dev.fenvanix.client.R
import dev.fenvanix.client.items.ImageBlockItem
import dev.fenvanix.client.items.NewsListItem
import dev.fenvanix.client.items.TextBlock
import dev.fenvanix.client.items.VideoBlockItem
import dev.fenvanix.client.models.NewsInfoViewModel
import dev.fenvanix.client.singletons.SessionManager

class NewsInfoFragment : Fragment() {

    companion object {
        const val TAG = "NewsInfoFragment"

        @JvmStatic
        fun newInstance(listItem: NewsListItem, transArray: Array<String> = arrayOf()): NewsInfoFragment {
            val fragment = NewsInfoFragment()
            val bundle = Bundle()
            bundle.putSerializable("listItem", listItem)
            bundle.putStringArray("transArray", transArray)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in onViewCreated, so createVideoView and the click listeners can only use it after
     * that point.
     */
    private lateinit var ctx: AppCompatActivity

    /**
     * Scoped to the host activity rather than this fragment, so the same instance outlives this
     * fragment's view.
     */
    private val model: NewsInfoViewModel by activityViewModels()

    /**
     * Adds one ImageView per item, in list order. A null or empty list adds nothing. The margins
     * are raw pixels: 40 on the sides and 15 above and below.
     */
    private fun createImageView(itemList: List<ImageBlockItem>?) {
        if (!itemList.isNullOrEmpty()) {
            itemList.forEach {
                val imageView = ImageView(activity!!)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER_HORIZONTAL
                params.setMargins(40, 15, 40, 15)
                imageView.layoutParams = params
                Glide.with(imageView).load(it.imageURL).into(imageView)
                requireView().findViewById<LinearLayout>(R.id.container_news_info).addView(imageView)
            }
        }
    }

    /**
     * A view is added even when text is null, which leaves an empty TextView in the container.
     */
    private fun createTextView(text: String?) {
        val textView = TextView(activity!!)
        textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textView.text = text
        textView.setTextColor(resources.getColor(R.color.textColor))
        textView.textSize = 17.0f
        requireView().findViewById<LinearLayout>(R.id.container_news_info).addView(textView)
    }

    private fun createVideoView(item: VideoBlockItem?) {
        if (item != null) {
            // Passing the container as parent gives the block LinearLayout params, while
            // attachToRoot false defers adding it until the explicit addView below.
            val blockView = layoutInflater.inflate(R.layout.layout_video_block, requireView().findViewById(R.id.container_news_info), false)

            Glide.with(ctx).load(item.videoCoverURL).into(blockView.findViewById<ImageView>(R.id.cover_video_block))
            blockView
                .findViewById<MaterialButton>(R.id.play_video_block)
                .setOnClickListener { SessionManager.appInstance.intentVideo(item.videoURL) }

            requireView().findViewById<LinearLayout>(R.id.container_news_info).addView(blockView)
        }
    }

    /**
     * With two blocks, the order is text0, images0, video0, then video1, images1, text1. An empty
     * list gives the range 0..-1, so nothing is added.
     */
    private fun initView(itemList: List<TextBlock>) {
        val lastIndex = itemList.size - 1

        // The first block starts with its text; the following ones end with it
        for (i in 0..lastIndex) {
            if (i == 0) {
                createTextView(itemList[i].textBlock)
                createImageView(itemList[i].imagesBlock)
                createVideoView(itemList[i].videoBlock)
            } else {
                createVideoView(itemList[i].videoBlock)
                createImageView(itemList[i].imagesBlock)
                createTextView(itemList[i].textBlock)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition is held back until the header is set in onViewCreated, and shared
        // elements animate with the platform "move" transition.
        postponeEnterTransition()
        sharedElementEnterTransition =
            TransitionInflater.from(context!!).inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_news_info, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs every time the view is torn down, including when the fragment only moves to
        // the back stack.
        model.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = activity as AppCompatActivity

        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_news_info).startShimmer()

        // This expects arguments built by newInstance; the cast to a non-null type fails if
        // "listItem" is absent.
        val listItem = this.arguments?.getSerializable("listItem") as NewsListItem
        model.getNewsInfo(listItem)

        val transArray = this.arguments?.getStringArray("transArray")
        if (transArray != null) {
            // Names are applied only for exactly two entries: the first goes to the card and the
            // second to the toolbar.
            if (transArray.size == 2) {
                requireView().findViewById<LinearLayout>(R.id.card_news_info).transitionName = transArray[0]
                requireView().findViewById<MaterialToolbar>(R.id.toolbar_news_info).transitionName = transArray[1]
            }
        }

        requireView().findViewById<TextView>(R.id.title_news_info).text = listItem.title
        requireView().findViewById<TextView>(R.id.description_news_info).text = listItem.description
        requireView().findViewById<TextView>(R.id.date_news_info).text = listItem.date
        requireView().findViewById<TextView>(R.id.categories_news_info).text = listItem.categories
        requireView().findViewById<MaterialButton>(R.id.toComments_btn_news_info).text = listItem.commentsCount

        Glide.with(requireView().findViewById<ImageView>(R.id.cover_news_info))
            .load(listItem.coverURL)
            .transform(CenterCrop(), RoundedCorners(24))
            .into(requireView().findViewById<ImageView>(R.id.cover_news_info))

        // The observer is bound to the view lifecycle. Each emission appends its blocks after
        // whatever the container already holds, then stops and hides the shimmer.
        model.item.observe(viewLifecycleOwner, {
            initView(it.textBlock)

            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_news_info).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_news_info).visibility = View.GONE
        })

        requireView()
            .findViewById<MaterialButton>(R.id.toComments_btn_news_info)
            .setOnClickListener {
                // Opens comments as a dialog, passing the item's id and URL plus the literal type
                // "news".
                CommentsFragment
                    .newInstance(listItem.newsId, listItem.newsURL, "news")
                    .show(ctx.supportFragmentManager, "CommentsFragment")
            }

        requireView()
            .findViewById<MaterialToolbar>(R.id.toolbar_news_info)
            .setNavigationOnClickListener {
                ctx.onBackPressed()
            }
        // Resumed once header fields and transition names are set, without waiting for the body
        // data.
        startPostponedEnterTransition()
    }

}
