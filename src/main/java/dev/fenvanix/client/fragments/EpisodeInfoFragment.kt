package dev.fenvanix.client.fragments

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider

import dev.fenvanix.client.R
import dev.fenvanix.client.activities.ActivityInterface
import dev.fenvanix.client.api.HDVBalancerAPI
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.dialogs.TorrentDialog
import dev.fenvanix.client.items.EpisodeItem
import dev.fenvanix.client.items.SerieItem
import dev.fenvanix.client.models.MainViewModel
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet with details of the episode that MainViewModel currently holds. From here the user
 * can mark it watched, rate it, fetch torrents, watch online, or open the series or its comments.
 */
class EpisodeInfoFragment : BottomSheetDialogFragment() {

    /**
     * Shared with the activity, so the episode and series chosen elsewhere are visible here.
     */
    private val model: MainViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated. Any use before that throws.
     */
    private lateinit var ctx: AppCompatActivity
    private lateinit var item: EpisodeItem

    // Определение действий при клике на кнопку "Добавить в просмотренное"
    private fun addWatched(item: EpisodeItem) {
        // Проверяем наличие Интернета
        if (SessionManager.appInstance.checkNetwork()) {
            // Меняем статус просмотра эпизода
            item.watched = !item.watched
            // Меняем иконку на кнопке
            setStateWatchBtn(requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info))
            // В отдельной корутине
            ctx.lifecycleScope.launch {
                // Вызываем функцию добавления эпизода в просмотренное
                FenvaNixAPI().addWatched(item.episodeId, item.watched)
            }
        }
    }

    // Определение действий при клике на кнопку "Получить все в торренты"
    private fun download(item: EpisodeItem) {
        // Проверяем наличие Интернета
        if (SessionManager.appInstance.checkNetwork()) {
            // Показываем ProgressBar
            requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info).isVisible = true
            // Отдельная корутина на операции ввода-вывода
            lifecycleScope.launch(Dispatchers.IO) {
                // Вызываем функцию получения списка раздач эпизода
                val torrentList = FenvaNixAPI().getTorrentList(item.episodeId)
                // В главной корутине
                withContext(Dispatchers.Main) {
                    // Если список получен
                    torrentList?.let {
                        // Заменяем часть адреса постера после "Posters/" на другой размер
                        TorrentDialog(ctx, it, item.posterURL.replaceAfter("Posters/", "shmoster_s1.jpg"))
                    }
                    // Прячем ProgressBar
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info).visibility = View.INVISIBLE
                }
            }
        }
    }

    // Инициализация визуальных элементов
    private fun initView(item: EpisodeItem) {
        // Подключаем панель действий
        ctx.setSupportActionBar(requireView().findViewById(R.id.toolbar_episode_info))
        // Устанавливаем заголовок на панели
        ctx.supportActionBar?.title = item.name
        // The comments button is shown only for premium accounts.
        if (GlobalVariables.isPremium()) requireView().findViewById<MaterialButton>(R.id.toComments_btn_episode_info).isVisible = true else requireView().findViewById<MaterialButton>(R.id.toComments_btn_episode_info).isVisible = false
        // This runs after the premium check, so an unreleased episode hides the comments button
        // even for premium users. Keep this order.
        if (!item.released) {
            requireView().findViewById<LinearLayout>(R.id.myRating_part_episode_info).isVisible = false
            requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info).isVisible = false
            requireView().findViewById<TextView>(R.id.rating_episode_info).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.watchPlay_layout_episode_info).isVisible = false
            requireView().findViewById<MaterialButton>(R.id.toComments_btn_episode_info).isVisible = false
        }

        // An empty episode string hides online viewing, because toWatch passes item.episode to
        // HDVBalancerAPI.
        if (item.episode.isEmpty()) {
            requireView().findViewById<Button>(R.id.watch_btn_episode_info).isVisible = false
        }

        // Заполняем заголовок
        requireView().findViewById<TextView>(R.id.title_episode_info).text = item.title
        // Заполняем рейтинг
        requireView().findViewById<TextView>(R.id.rating_episode_info).text = item.rating
        // Заполняем кнопку комментариев
        requireView().findViewById<MaterialButton>(R.id.toComments_btn_episode_info).text = item.comments
        // Заполняем описание
        requireView().findViewById<TextView>(R.id.infotext_episode_info).text = Html.fromHtml(item.episodeInfo)
        // Заполняем информацию об эпизоде
        requireView().findViewById<TextView>(R.id.episode_episode_info).text = item.episode
        // Если мой рейтинг есть
        if (item.myRating.isNotEmpty()) {
            // Заполняем слайдер рейтинга
            requireView().findViewById<Slider>(R.id.slider_rating_episode_info).value = item.myRating.toFloat()
            // Заполняем мой рейтинг
            requireView().findViewById<TextView>(R.id.my_rating_episode_info).text = item.myRating
        } else {
            // Меняем на "?"
            requireView().findViewById<TextView>(R.id.my_rating_episode_info).text = "?"
        }

        // Захват контекста в Glide для асинхронной работы
        Glide.with(ctx)
            // Подставляем адрес изображения постера
            .load(item.posterURL)
            // На View постера
            .into(requireView().findViewById<ImageView>(R.id.poster_episode_info))

        // Sets the icon from the watched state the episode had on opening. addWatched flips the
        // state and calls this again.
        setStateWatchBtn(requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info))
    }

    // Вызов при создании (создание слушателей)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Получаем текущий контекст активности
        ctx = requireActivity() as AppCompatActivity
        // Получаем эпизод
        item = model.episodeItem ?: EpisodeItem()

        // Инициализируем интерфейс
        initView(item)

        // Метод при нажатии на кнопку 'назад' на панели действий
        requireView().findViewById<MaterialToolbar>(R.id.toolbar_episode_info).setNavigationOnClickListener { dismiss() }
        // Метод при нажатии на кнопку watch_btn_episode_info
        requireView().findViewById<Button>(R.id.watch_btn_episode_info).setOnClickListener { toWatch(item) }
        // Метод при нажатии на кнопку "Саезон/Перейти к сериалу"
        requireView().findViewById<MaterialButton>(R.id.toSerie_btn_episode_info).setOnClickListener { toSerie(item) }
        // Метод при нажатии на кнопку "Добавить в просмотренное"
        requireView().findViewById<MaterialButton>(R.id.add_watched_btn_episode_info).setOnClickListener { addWatched(item) }
        // Метод при нажатии на кнопку "Получить все в торренты"
        requireView().findViewById<MaterialButton>(R.id.download_btn_episode_info).setOnClickListener { download(item) }
        // Метод при нажатии на кнопку "Комментарии"
        requireView().findViewById<MaterialButton>(R.id.toComments_btn_episode_info).setOnClickListener { toComments(item) }

        // Метод при отпускании ползунка рейтинга
        requireView().findViewById<Slider>(R.id.slider_rating_episode_info).addOnSliderTouchListener(object:
            Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                // Ничего
            }

            // The rating is taken when the thumb is released, not on every move. The float is
            // truncated, so 7.9 becomes "7".
            override fun onStopTrackingTouch(slider: Slider) {
                // The rating shown before this drag, put back if it cannot be sent.
                val previous = item.myRating
                // Обновляем мой рейтинг
                requireView().findViewById<TextView>(R.id.my_rating_episode_info).text = slider.value.toInt().toString()
                // Отправляем данные на сервер
                item.myRating = slider.value.toInt().toString()
                setRating(slider.value, item, previous)
            }
        })
    }

    // Отправка рейтинга на сервер, без сети возвращаем прежний рейтинг
    private fun setRating(value: Float, item: EpisodeItem, previous: String) {
        if (SessionManager.appInstance.checkNetwork()) {
            GlobalScope.launch(Dispatchers.IO) {
                // The payload is "rating,ratingId" with the rating truncated, e.g. a slider value
                // of 7.9 sends "7,<ratingId>". GlobalScope keeps the request running after the
                // sheet is dismissed.
                FenvaNixAPI().setRating("${value.toInt()},${item.ratingId}")
            }
        } else {
            // Without network nothing is sent: the item, slider and label go back to the previous
            // rating, or to 1.0 and "?" when there was none, as initView shows them.
            item.myRating = previous
            requireView().findViewById<Slider>(R.id.slider_rating_episode_info).value = previous.toFloatOrNull() ?: 1.0f
            requireView().findViewById<TextView>(R.id.my_rating_episode_info).text = previous.ifEmpty { "?" }
        }
    }

    // При отображении в состоянии расширено
    private fun onShow() {
        // Настраиваем поведение
        val behavior = (dialog as BottomSheetDialog).behavior
        // With skipCollapsed the sheet has no half-height stop. It opens fully expanded, and
        // dragging it down dismisses it.
        behavior.skipCollapsed = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The behavior can only be set once the dialog exists, so it is configured in the show
     * listener.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Получаем диалог
        val dialog = super.onCreateDialog(savedInstanceState)
        // Добавляем слушателя
        dialog.setOnShowListener { onShow() }
        // Возвращаем диалог
        return dialog
    }

    /**
     * attachToRoot is false because the dialog fragment attaches the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_episode_info, container, false)
    }

    // Иконка кнопки в зависимости от статуса просмотра
    private fun setStateWatchBtn(btn: MaterialButton, state: Boolean = item.watched) {
        // A filled icon means watched and an outlined grey icon means not watched.
        if (state) {
            btn.icon = ContextCompat.getDrawable(requireContext(), R.drawable.visibility_24dp)
        } else {
            btn.icon = ContextCompat.getDrawable(requireContext(), R.drawable.visibility_outline_grey_24dp)
        }
    }

    // Загрузка информации о сериале и переход к нему
    private fun toSerie(item: EpisodeItem) {
        if (SessionManager.appInstance.checkNetwork()) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info).isVisible = true
            lifecycleScope.launch(Dispatchers.IO) {
                val serie = SerieItem(serieURL = item.serieURL)
                // postValue is used because this runs on the IO dispatcher, off the main thread.
                model.serieItem.postValue(FenvaNixAPI().getSerieInfo(serie))
                withContext(Dispatchers.Main) {
                    // On Android TV the series screen replaces container_home and is put on the
                    // back stack, so Back returns here. On other devices it opens as another sheet
                    // on top.
                    if (GlobalVariables.isAndroidTV()) {
                        ctx.supportFragmentManager.beginTransaction()
                            .replace(R.id.container_home, SerieInfoFragment(), "SerieInfoFragment")
                            .addToBackStack("EpisodeInfoFragment")
                            .commit()
                    } else {
                        SerieInfoFragment().show(ctx.supportFragmentManager, "SerieInfoFragment")
                    }
                    // The progress bar is hidden only after the series screen has been opened.
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info).visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * "episode" tells CommentsFragment what kind of entity the id and URL belong to.
     */
    private fun toComments(item: EpisodeItem) {
        // Создаем и показываем фрагмент с комментариями
        CommentsFragment.newInstance(item.episodeId, item.episodeURL, "episode").show(ctx.supportFragmentManager, "CommentsFragment")
    }


    // Получение ссылки на онлайн-просмотр эпизода
    private fun toWatch(item: EpisodeItem) {
        // The progress bar is shown before the network check.
        requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info).isVisible = true
        if (SessionManager.appInstance.checkNetwork()) {
            lifecycleScope.launch(Dispatchers.Main) {
                val linkHD = HDVBalancerAPI().getSerie(item.nameEng, item.episode)
                // A null or empty link, or the balancer's "jsonError" answer, means the episode has
                // no online stream. Show a toast and hide the bar.
                if (linkHD.isNullOrEmpty() || linkHD.contains("jsonError")) {
                    SessionManager.appInstance.makeToast("Пока недоступно для просмотра онлайн")
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info).visibility = View.INVISIBLE
                } else {
                    (ctx as ActivityInterface).getHTML(linkHD, requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info))
                }
            }
        } else requireView().findViewById<ProgressBar>(R.id.progress_bar_episode_info).visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Tag string for this fragment, matching the name used for it in the back stack.
         */
        const val TAG = "EpisodeInfoFragment"
    }
}
