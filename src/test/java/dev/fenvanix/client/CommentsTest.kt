/*
 * Checks the comments sheet against SiteStub's comments for episode 101102: opening it from the
 * episode sheet, paging threads with replies, deleting one's own comment and sending a new one.
 * Both tests use the lazily started home activity, which installs the key app and waits for the
 * signed-in nickname. The list fills from answers on other threads, so each check after a click
 * goes through waitForPage.
 */
package dev.fenvanix.client

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import dev.fenvanix.client.activities.HomeActivity
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.fragments.CommentsFragment
import dev.fenvanix.client.fragments.EpisodeInfoFragment
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.PreferenceHelper

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test

class CommentsTest : AppTest() {

    private val url get() = "${site.baseUrl}/serial-101-Northern_Lights/season-1/episode-2/"

    private val home by lazy {
        installKeyApp()
        startHome().also { waitFor("the nickname") { PreferenceHelper.getNickname() == "Тестер" } }
    }


    /** Waits for the page label and that many threads, shown in the list. */
    private fun View.waitForPage(page: String, threads: Int) = waitFor("page $page") {
        val list = rows(R.id.rv_comments)
        // All three must hold: the page label, the adapter's count, and at least one laid-out
        // child, so that row() can then find a view holder.
        text(R.id.page_count_comments) == page && list.adapter!!.itemCount == threads && list.childCount > 0
    }

    /** The comment row at that position, scrolled into view. */
    private fun View.row(position: Int): View {
        val list = rows(R.id.rv_comments)
        // Scrolling and then idling lets RecyclerView bind that position;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
        // turns that into a failure.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun commentsOpenFromTheEpisodeAndPageThroughThreadsWithReplies() {
        // The fetched episode info goes into the activity's MainViewModel before the sheet is
        // shown.
        ViewModelProvider(home)[MainViewModel::class.java].episodeItem = runBlocking {
            FenvaNixAPI().getEpisodeInfo(EpisodeItem(episodeId = "101102", episodeURL = url, episode = "1 сезон 2 серия"))
        }
        val episode = EpisodeInfoFragment()
        episode.show(home.supportFragmentManager, "EpisodeInfoFragment")
        idle()
        val button = episode.requireView().v(R.id.toComments_btn_episode_info)
        // For episode 2 the comments button shows, while EpisodeInfoTest expects it gone for
        // episode 1.
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        idle()
        val sheet = (home.supportFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment).requireView()
        // Page 1 of 2 holds 10 threads, and the first thread carries 2 replies in its nested list.
        sheet.waitForPage("1/2", 10)
        val first = sheet.row(0)
        assertEquals(View.VISIBLE, first.v(R.id.rv_reply_comments).visibility)
        assertEquals(2, first.rows(R.id.rv_reply_comments).adapter!!.itemCount)

        // The next and last buttons both go to 2/2 with 2 threads, and the back and first buttons
        // both return to 1/2 with 10.
        sheet.v(R.id.next_page_comments).performClick()
        sheet.waitForPage("2/2", 2)
        sheet.v(R.id.back_page_btn_comments).performClick()
        sheet.waitForPage("1/2", 10)
        sheet.v(R.id.last_page_btn_comments).performClick()
        sheet.waitForPage("2/2", 2)
        sheet.v(R.id.first_page_btn_comments).performClick()
        sheet.waitForPage("1/2", 10)
    }

    @Test
    fun onlyOwnCommentsCanBeDeletedAndASentCommentShowsOnTheLastPage() {
        // The sheet is opened directly with the episode id, its URL and the "episode" type,
        // without going through the episode sheet.
        val comments = CommentsFragment.newInstance("101102", url, "episode")
        comments.show(home.supportFragmentManager, "CommentsFragment")
        idle()
        val sheet = comments.requireView()
        sheet.waitForPage("1/2", 10)
        // Row 0 belongs to someone else, so its delete button is gone, while row 2 carries the
        // nickname stored at sign-in.
        assertEquals(View.GONE, sheet.row(0).v(R.id.delete_my_comment).visibility)
        val mine = sheet.row(2)
        assertEquals("Тестер", mine.text(R.id.nickname_comment))
        mine.v(R.id.delete_my_comment).performClick()
        // The test first waits for comment 5005 to be gone on the server, then for the list to
        // reload with 9 threads.
        waitFor("the comment deleted") { site.commentsOn("episode", "101102").none { it.id == 5005 } }
        sheet.waitForPage("1/2", 9)

        sheet.findViewById<EditText>(R.id.editText_comments).setText("Новый комментарий")
        sheet.v(R.id.send_btn_comments).performClick()
        // The sent comment appears as the second thread on page 2, and the server stores it under
        // the login "tester" rather than the nickname.
        sheet.waitForPage("2/2", 2)
        assertEquals("tester", site.commentsOn("episode", "101102").last().author)
        assertEquals("Новый комментарий", sheet.row(1).text(R.id.text_comment))
    }
}
