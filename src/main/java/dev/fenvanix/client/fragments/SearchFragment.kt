/*
 * A search screen: every edit of the search field, whether typed or filled in by speech
 * recognition, starts a coroutine that asks FenvaNixAPI for matches and refills searchList.
 * searchList is the same list the SearchAdapter shows in the RecyclerView, so each change to it is
 * followed by notifyDataSetChanged. A placeholder layout appears when the query is empty or
 * nothing is found, and hides when there are results. onViewCreated must run first, because it
 * sets ctx and wires the listeners that the other methods rely on.
 */
package dev.fenvanix.client.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import dev.fenvanix.client.R
import dev.fenvanix.client.adapters.SearchAdapter
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.items.SearchItem
import dev.fenvanix.client.models.SearchViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Locale

class SearchFragment : Fragment() {
    /**
     * The adapter holds this very list instance, so changes here show up only after the adapter is
     * notified.
     */
    private val searchList: MutableList<SearchItem> = ArrayList()
    private val adapter: SearchAdapter = SearchAdapter(searchList)
    private val model: SearchViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated; the keyboard helpers throw UninitializedPropertyAccessException
     * if they run before that.
     */
    private lateinit var ctx: AppCompatActivity
    // The search still waiting for its answer; a newer edit cancels it so its results never land.
    private var searchJob: Job? = null

    companion object {
        fun newInstance(): SearchFragment = SearchFragment()
        /**
         * Tag under which callers can add and later look up this fragment.
         */
        const val TAG = "SearchFragment"

        // Request code for the speech-to-text activity
        private const val REQUEST_CODE_STT = 1
    }

    private fun hideKeyboard() {
        val imm: InputMethodManager? =
            ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    private fun promptSpeechInput() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите!")
        try {
            // Recognized speech comes back through onActivityResult under REQUEST_CODE_STT. If no
            // recognizer app is installed, only the stack trace is printed and the user sees
            // nothing.
            startActivityForResult(intent, REQUEST_CODE_STT)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun search(searchQuery: String) {
        // Runs before either branch, so clearing the field also drops a pending search that could
        // otherwise refill the list after it was emptied.
        searchJob?.cancel()
        if (searchQuery.isEmpty()) {
            searchList.clear()
            adapter.notifyDataSetChanged()
            requireView().findViewById<LinearLayout>(R.id.placeholder_layout_search).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.placeholder_text_search).text =
                "Что найти?"
        } else {
            // Dispatchers.Main keeps the list and view updates on the UI thread. lifecycleScope
            // ends the job when the fragment is destroyed.
            searchJob = lifecycleScope.launch(Dispatchers.Main) {
                val results =
                    FenvaNixAPI().getSearchList(searchQuery)
                // The list is cleared before the result is checked, so a null or empty answer
                // leaves an empty list under the "Ничего не найдено!" placeholder instead of the
                // previous query's items.
                searchList.clear()
                if (!results.isNullOrEmpty()) {
                    searchList.addAll(results)
                    requireView().findViewById<LinearLayout>(R.id.placeholder_layout_search).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.placeholder_layout_search).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.placeholder_text_search).text =
                        "Ничего не найдено!"
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun showKeyboard() {
        val imm: InputMethodManager? =
            ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(
            requireView().findViewById<EditText>(R.id.search_editText_search),
            InputMethodManager.SHOW_IMPLICIT
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_STT -> if (resultCode == Activity.RESULT_OK && data != null) {
                val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (!result.isNullOrEmpty()) {
                    // The first entry is the recognizer's top candidate. Assigning it to the field
                    // fires the TextWatcher, which runs search, so voice input needs no separate
                    // search call.
                    val recognizedText = result[0]
                    requireView().findViewById<EditText>(R.id.search_editText_search).text =
                        Editable.Factory.getInstance().newEditable(recognizedText)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ctx = activity as AppCompatActivity

        requireView().findViewById<RecyclerView>(R.id.rv_search).adapter = adapter
        // searchList lives as long as the fragment, not its view, so results kept from before a
        // view rebuild are drawn again here.
        adapter.notifyDataSetChanged()

        requireView().findViewById<EditText>(R.id.search_editText_search)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Runs after every edit, so each keystroke starts a new request and cancels
                    // the one before it.
                    search(s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

        requireView().findViewById<MaterialButton>(R.id.voice_search_btn_search).setOnClickListener {
            promptSpeechInput()
        }

        requireView().findViewById<MaterialButton>(R.id.back_btn_search).setOnClickListener {
            // Back works in two stages: the first press drops focus and hides the keyboard, and
            // only a press without focus leaves the screen.
            if (requireView().findViewById<EditText>(R.id.search_editText_search).hasFocus()) {
                requireView().findViewById<EditText>(R.id.search_editText_search).clearFocus()
                hideKeyboard()
            } else
                ctx.onBackPressed()
        }

        requireView().findViewById<EditText>(R.id.search_editText_search).requestFocus()
        // Focus and keyboard are requested as the screen opens. SHOW_IMPLICIT is only a request,
        // and the system may decline it.
        showKeyboard()
    }
}
