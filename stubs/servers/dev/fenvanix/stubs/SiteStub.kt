// Stand-in for the TV-series site, for tests and the start command: serves on 127.0.0.1 the pages
// and the POST backend that the app's api/ functions read, from stubs/data.json, and keeps
// favourites, watched marks, ratings, comments, sessions and captchas as state that requests change.
package dev.fenvanix.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.Collator
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * The site stand-in. start() loads the data file afresh and returns the base URL; the app reaches
 * it after PreferenceHelper.setDomain(baseUrl).
 *
 * Visitors: every page sets the cookie [VISITOR_COOKIE] when the request has no known one and
 * embeds that visitor's session key as `<meta name="session" content="...">`. A login answers
 * with a new visitor cookie bound to the user and its session key. Backend POSTs that send
 * "session" are refused with {"error":"session"} unless it is the key of the request's visitor
 * cookie, and those that need a user with {"error":"auth"} when that visitor is not signed in.
 */
class SiteStub(private val dataFile: File = StubData.defaultFile()) {

    companion object {
        const val VISITOR_COOKIE = "fnx_sid"
        const val NEW_PAGE_SIZE = 15
        const val CATALOGUE_PAGE_SIZE = 10
        const val NEWS_PAGE_SIZE = 10
        const val COMMENTS_PAGE_SIZE = 10

        private const val BACKEND_TYPE = "text/html; charset=utf-8"

        private val MONTHS = arrayOf(
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"
        )
        private val COMMENT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

        fun ruDate(date: LocalDate): String = "${date.dayOfMonth} ${MONTHS[date.monthValue - 1]} ${date.year}"
    }

    /** A signed-in visitor as tests may create one: cookie value and session key. */
    class StubSession(val cookieName: String, val cookieValue: String, val sessionKey: String)

    private class Visitor(val sid: String, val sessionKey: String, val login: String?) {
        var captcha: String? = null
    }

    private val lock = Any()
    private val server = StubServer("fenvanix-site-stub") { request -> synchronized(lock) { route(request) } }

    private lateinit var stubData: StubData
    private val visitors = LinkedHashMap<String, Visitor>()
    private val captchaRequired = mutableSetOf<String>()
    private val follows = mutableMapOf<String, MutableSet<String>>()
    private val watched = mutableMapOf<String, MutableSet<String>>()
    private val ratings = mutableMapOf<String, MutableMap<String, Int>>()
    private val comments = mutableListOf<StubComment>()
    private var nextCommentId = 1
    private var lastCaptcha: String? = null

    /** "http://127.0.0.1:PORT" while running, no trailing slash. */
    var baseUrl: String = ""
        private set

    /** Starts on port (0 = a free one) from the data file afresh; returns the base URL. */
    fun start(port: Int = 0): String {
        synchronized(lock) { reset(StubData.load(dataFile)) }
        baseUrl = server.start(port)
        return baseUrl
    }

    fun stop() {
        server.stop()
        baseUrl = ""
    }

    // ---- For tests' own calls ----

    /** The data loaded by the last start. */
    val data: StubData get() = synchronized(lock) { stubData }

    /** The code drawn on the captcha tied to that visitor cookie value, until a login try uses it. */
    fun captchaCode(cookieValue: String): String? = synchronized(lock) { visitors[cookieValue]?.captcha }

    /** The code of the last captcha drawn, whoever asked for it. */
    fun lastCaptchaCode(): String? = synchronized(lock) { lastCaptcha }

    fun isCaptchaRequired(login: String): Boolean = synchronized(lock) { login.lowercase() in captchaRequired }

    fun isWatched(login: String, episodeId: String): Boolean =
        synchronized(lock) { episodeId in watched[login].orEmpty() }

    fun isFollowed(login: String, serieId: String): Boolean =
        synchronized(lock) { serieId in follows[login].orEmpty() }

    fun ratingOf(login: String, episodeId: String): Int? = synchronized(lock) { ratings[login]?.get(episodeId) }

    /** Comments on an episode or news item ("episode" or "news"), replies included, oldest first. */
    fun commentsOn(type: String, id: String): List<StubComment> =
        synchronized(lock) { comments.filter { it.type == type && it.target == id }.sortedBy { it.id } }

    /** The user signed in with that visitor cookie value, or null. */
    fun loginOf(cookieValue: String): String? = synchronized(lock) { visitors[cookieValue]?.login }

    /** The session key that goes with that visitor cookie value, or null. */
    fun sessionKeyOf(cookieValue: String): String? = synchronized(lock) { visitors[cookieValue]?.sessionKey }

    /** Signs a user in without the login form, as a successful login would. */
    fun signIn(login: String): StubSession = synchronized(lock) {
        requireNotNull(stubData.user(login)) { "no user $login" }
        val visitor = addVisitor(login)
        StubSession(VISITOR_COOKIE, visitor.sid, visitor.sessionKey)
    }

    // ---- State ----

    private fun reset(loaded: StubData) {
        stubData = loaded
        visitors.clear()
        captchaRequired.clear()
        follows.clear()
        watched.clear()
        ratings.clear()
        comments.clear()
        lastCaptcha = null
        for (user in loaded.users) {
            follows[user.login] = user.favorites.toMutableSet()
            watched[user.login] = user.watched.toMutableSet()
            ratings[user.login] = user.ratings.toMutableMap()
        }
        comments += loaded.comments
        nextCommentId = (loaded.comments.maxOfOrNull { it.id } ?: 0) + 1
    }

    private fun token(): String = UUID.randomUUID().toString().replace("-", "")

    private fun addVisitor(login: String?): Visitor {
        val visitor = Visitor(token(), token(), login)
        visitors[visitor.sid] = visitor
        return visitor
    }

    /** The visitor of the request's cookie; a new one (and its cookie) when there is none. */
    private fun visitorOf(request: StubRequest): Visitor {
        request.cookies[VISITOR_COOKIE]?.let { visitors[it] }?.let { return it }
        return addVisitor(null).also { request.setCookie(VISITOR_COOKIE, it.sid) }
    }

    private fun released(episode: StubEpisode) = stubData.isReleased(episode)

    private fun commentCount(type: String, id: String) = comments.count { it.type == type && it.target == id }

    private fun ratingValue(episode: StubEpisode): Double? {
        if (!released(episode)) return null
        val votes = ratings.values.mapNotNull { it[episode.id] }
        val count = episode.votes + votes.size
        return if (count == 0) null else (episode.rating * episode.votes + votes.sum()) / count
    }

    private fun format(value: Double?): String = value?.let { String.format(Locale.US, "%.1f", it) } ?: ""

    private fun seasonRating(season: StubSeason): String {
        val values = season.episodes.mapNotNull { ratingValue(it) }
        return if (values.isEmpty()) "" else format(values.average())
    }

    private fun img(path: String) = stubData.staticHost + path

    private fun avatar(login: String) = img("/avatars/$login.jpg")

    private fun nickname(login: String) = stubData.user(login)?.nickname ?: login

    // ---- Routing ----

    private fun route(request: StubRequest): StubResponse {
        val path = request.path
        if (request.method == "POST") {
            return if (path.trimEnd('/') == "/backend") backend(request) else StubResponse.notFound()
        }
        if (request.method != "GET" && request.method != "HEAD") return StubResponse.notFound()
        if (path == "/" || path.isEmpty()) return newEpisodesPage(request, false, 1)
        Regex("^/new/(my/)?page_(\\d+)/?$").find(path)?.let {
            return newEpisodesPage(request, it.groupValues[1].isNotEmpty(), it.groupValues[2].toInt())
        }
        Regex("^/serial-(\\d+)-[^/]*/?$").find(path)?.let {
            val serie = stubData.serie(it.groupValues[1]) ?: return StubResponse.notFound()
            return seriePage(request, serie)
        }
        Regex("^/serial-(\\d+)-[^/]*/season-(\\d+)/episode-(\\d+)/?$").find(path)?.let { match ->
            val serie = stubData.serie(match.groupValues[1]) ?: return StubResponse.notFound()
            val episode = serie.seasons.firstOrNull { it.number == match.groupValues[2].toInt() }
                ?.episodes?.firstOrNull { it.number == match.groupValues[3].toInt() }
                ?: return StubResponse.notFound()
            return episodePage(request, episode)
        }
        if (path.trimEnd('/') == "/schedule") return schedulePage(request)
        Regex("^/news/page_(\\d+)/type_(\\d+)/?$").find(path)?.let {
            return newsListPage(request, it.groupValues[1].toInt(), it.groupValues[2].toInt())
        }
        Regex("^/news/id(\\d+)/?$").find(path)?.let {
            val news = stubData.newsItem(it.groupValues[1]) ?: return StubResponse.notFound()
            return newsPage(request, news)
        }
        if (path.trimEnd('/') == "/profile") return profilePage(request)
        if (path.trimEnd('/') == "/captcha") return captcha(request)
        Regex("^/torrents/(\\d+)/?$").find(path)?.let { return torrentsPage(request, it.groupValues[1]) }
        Regex("^/torrents/file/(\\d+)/([^/]+)\\.torrent$").find(path)?.let {
            return torrentFile(it.groupValues[1], it.groupValues[2])
        }
        if (path == "/static/site.css") {
            return StubResponse.text("body{font-family:sans-serif}", "text/css; charset=utf-8")
        }
        return StubResponse.notFound()
    }

    // ---- Pages ----

    /**
     * Every page: the visitor's session key in a meta tag, then the stylesheet link and, when
     * given, the poster as the second head link (the episode page's poster is read from there).
     */
    private fun page(visitor: Visitor, title: String, body: String, posterHref: String? = null): StubResponse {
        val user = visitor.login?.let { stubData.user(it) }
        val html = buildString {
            append("<!DOCTYPE html>\n<html lang=\"ru\"><head><meta charset=\"utf-8\">")
            append("<title>").append(esc(title)).append(" — Fenvanix</title>")
            append("<meta name=\"session\" content=\"").append(visitor.sessionKey).append("\">")
            append("<link rel=\"stylesheet\" href=\"/static/site.css\">")
            if (posterHref != null) append("<link rel=\"image_src\" href=\"").append(esc(posterHref)).append("\">")
            append("</head><body><header class=\"top-bar\"><a class=\"logo\" href=\"/\">Fenvanix</a>")
            append("<nav><a href=\"/new/page_1\">Новые серии</a> <a href=\"/schedule/\">Расписание</a> ")
            append("<a href=\"/news/page_1/type_0/\">Новости</a></nav>")
            if (user != null) {
                append("<div class=\"top-user\"><a href=\"/profile/\">").append(esc(user.nickname)).append("</a></div>")
            } else {
                append("<div class=\"top-user\"><a href=\"/login/\">Вход</a></div>")
            }
            append("</header><main>").append(body).append("</main></body></html>")
        }
        return StubResponse.html(html)
    }

    private fun newEpisodesPage(request: StubRequest, favouritesOnly: Boolean, pageNumber: Int): StubResponse {
        val visitor = visitorOf(request)
        val followed = visitor.login?.let { follows[it] }.orEmpty()
        val all = stubData.episodes.filter { released(it) }
            .sortedWith(compareByDescending<StubEpisode> { it.date }.thenByDescending { it.id })
            .filter { !favouritesOnly || it.serie.id in followed }
        val rows = if (pageNumber < 1) emptyList()
        else all.drop((pageNumber - 1) * NEW_PAGE_SIZE).take(NEW_PAGE_SIZE)
        val seen = visitor.login?.let { watched[it] }.orEmpty()
        val base = if (favouritesOnly) "/new/my/" else "/new/"
        val body = buildString {
            append("<div class=\"new-series\"><h1>")
            append(if (favouritesOnly) "Новые серии избранного" else "Новые серии").append("</h1><div class=\"body\">")
            for (episode in rows) {
                val serie = episode.serie
                append("<div class=\"row\">")
                append("<a href=\"").append(episode.path).append("\" style=\"display:block\">")
                append("<div class=\"picture-box\"><img class=\"thumb\" src=\"")
                    .append(img("/posters/${serie.id}/image.jpg")).append("\" alt=\"\">")
                append("<div class=\"overlay\"><div class=\"left-part\">").append(episode.label).append("</div>")
                append("<div class=\"right-part\">").append(ruDate(episode.date)).append("</div></div></div></a>")
                append("<div class=\"info\"><div class=\"name-ru\">").append(esc(serie.title)).append("</div>")
                append("<div class=\"name-en\">").append(esc(serie.titleOrig)).append("</div>")
                append("<div class=\"episode-title\">").append(esc(episode.title)).append("</div>")
                append("<div class=\"mark-green-box\">").append(format(ratingValue(episode))).append("</div>")
                append("<a class=\"comment-blue-box\" href=\"").append(episode.path).append("#comments\">")
                    .append(commentCount("episode", episode.id)).append("</a>")
                append("<div class=\"haveseen-btn").append(if (episode.id in seen) " checked" else "")
                    .append("\" data-episode=\"").append(episode.id).append("\"></div>")
                append("</div></div>")
            }
            append("</div>")
            val pages = (all.size + NEW_PAGE_SIZE - 1) / NEW_PAGE_SIZE
            append("<div class=\"pager\">")
            for (number in 1..pages) {
                append("<a class=\"page\" href=\"").append(base).append("page_").append(number).append("\">")
                    .append(number).append("</a> ")
            }
            append("</div></div>")
        }
        return page(visitor, "Новые серии", body)
    }

    private fun seriePage(request: StubRequest, serie: StubSerie): StubResponse {
        val visitor = visitorOf(request)
        val followed = visitor.login?.let { serie.id in follows[it].orEmpty() } ?: false
        val body = buildString {
            append("<div class=\"serial-page\" data-id=\"").append(serie.id).append("\">")
            append("<div class=\"serial-header\"><h1 class=\"title-ru\">").append(esc(serie.title)).append("</h1>")
            append("<div class=\"title-en\">").append(esc(serie.titleOrig)).append("</div></div>")
            append("<div class=\"serial-poster\"><img class=\"poster\" src=\"")
                .append(img("/posters/${serie.id}/poster.jpg")).append("\" alt=\"\"></div>")
            append("<div class=\"serial-rating\">").append(format(serie.rating)).append("</div>")
            append("<div class=\"serial-status\">").append(esc(serie.status)).append("</div>")
            append("<div class=\"follow-btn").append(if (followed) " checked" else "")
                .append("\" data-id=\"").append(serie.id).append("\">")
                .append(if (followed) "В избранном" else "В избранное").append("</div>")
            append("<div class=\"serial-info\">")
            append("<div class=\"info-row\"><span class=\"info-key\">Год выхода:</span> ").append(serie.year).append("</div>")
            append("<div class=\"info-row\"><span class=\"info-key\">Страна:</span> ").append(esc(serie.country)).append("</div>")
            append("<div class=\"info-row\"><span class=\"info-key\">Канал:</span> ").append(esc(serie.network)).append("</div>")
            append("<div class=\"info-row\"><span class=\"info-key\">Сезонов:</span> ").append(serie.seasons.size).append("</div>")
            append("</div>")
            append("<div class=\"serial-genres\">")
            for (genre in serie.genres) {
                append("<a class=\"genre\" href=\"/genre/").append(esc(genre)).append("/\">").append(esc(genre)).append("</a> ")
            }
            append("</div>")
            append("<div class=\"serial-description\">")
            for (paragraph in serie.description) append("<p>").append(esc(paragraph)).append("</p>")
            append("</div>")
            serie.trailer?.let {
                append("<div class=\"serial-trailer\" data-video=\"").append(esc(it.video)).append("\">")
                append("<img class=\"trailer-cover\" src=\"").append(esc(it.cover)).append("\" alt=\"\"></div>")
            }
            append("<div class=\"seasons\">")
            for (season in serie.seasons) {
                append("<div class=\"season\" data-id=\"").append(season.id).append("\" data-number=\"")
                    .append(season.number).append("\">")
                append("<div class=\"season-title\">").append(season.number).append(" сезон</div>")
                append("<div class=\"season-mark\">").append(seasonRating(season)).append("</div>")
                append("<div class=\"season-episodes\">")
                for (episode in season.episodes) {
                    append("<div class=\"episode ").append(if (released(episode)) "released" else "soon")
                        .append("\" data-id=\"").append(episode.id).append("\">")
                    append("<a class=\"episode-link\" href=\"").append(episode.path).append("\">")
                        .append(episode.label).append("</a>")
                    append("<span class=\"episode-title\">").append(esc(episode.title)).append("</span>")
                    append("<span class=\"episode-date\">").append(ruDate(episode.date)).append("</span>")
                    append("<span class=\"episode-mark\">").append(format(ratingValue(episode))).append("</span>")
                    append("<span class=\"episode-comments\">").append(commentCount("episode", episode.id)).append("</span>")
                    append("</div>")
                }
                append("</div></div>")
            }
            append("</div></div>")
        }
        return page(visitor, serie.title, body, "https:" + img("/posters/${serie.id}/poster.jpg"))
    }

    private fun episodePage(request: StubRequest, episode: StubEpisode): StubResponse {
        val visitor = visitorOf(request)
        val serie = episode.serie
        val isReleased = released(episode)
        val seen = visitor.login?.let { episode.id in watched[it].orEmpty() } ?: false
        val mine = visitor.login?.let { ratings[it]?.get(episode.id) }
        val body = buildString {
            append("<div class=\"episode-page\" data-id=\"").append(episode.id).append("\">")
            append("<div class=\"title-block\">")
            append("<div class=\"breadcrumbs-pane\"><a href=\"").append(serie.path).append("\">")
                .append(esc(serie.title)).append("</a> <span>/</span> <span>").append(episode.label).append("</span></div>")
            append("<div class=\"seria-header\"><h1 class=\"title-ru\">").append(esc(episode.title)).append("</h1>")
            append("<div class=\"title-en\">").append(esc(serie.titleOrig)).append("</div></div>")
            append("<div class=\"episode-mark-pane\">").append(format(ratingValue(episode))).append("</div>")
            if (isReleased) {
                append("<div class=\"mark-rate-pane\" rel=\"").append(episode.id).append("\">")
                append("<div class=\"mark-rate-count\">").append(mine?.toString() ?: "").append("</div></div>")
                append("<div class=\"isawthat-btn").append(if (seen) " checked" else "")
                    .append("\" data-id=\"").append(episode.id).append("\">Просмотрено</div>")
            }
            append("<div class=\"details-pane\">")
            append("<div>").append(if (isReleased) "Дата выхода: " else "Выйдет: ").append(ruDate(episode.date)).append("</div>")
            append("<div>Продолжительность: ").append(episode.duration).append(" мин.</div>")
            append("<div>Серия: ").append(episode.label).append("</div>")
            append("</div></div>")
            append(commentsBlock(visitor, "episode", episode.id, episode.path, request.query["page"]))
            append("</div>")
        }
        return page(visitor, "${serie.title}, ${episode.label}", body, "https:" + img("/posters/${serie.id}/poster.jpg"))
    }

    /**
     * One page of comment threads (COMMENTS_PAGE_SIZE threads, oldest first, replies under their
     * thread); the requested page is clamped to the pages there are. The author's own comments
     * carry a delete link.
     */
    private fun commentsBlock(visitor: Visitor, type: String, id: String, path: String, pageParam: String?): String {
        val all = comments.filter { it.type == type && it.target == id }.sortedBy { it.id }
        val threads = all.filter { it.parent == null }
        val pages = maxOf(1, (threads.size + COMMENTS_PAGE_SIZE - 1) / COMMENTS_PAGE_SIZE)
        val current = (pageParam?.toIntOrNull() ?: 1).coerceIn(1, pages)
        return buildString {
            append("<div id=\"comments\" class=\"comments\" data-type=\"").append(type).append("\" data-id=\"")
                .append(id).append("\">")
            append("<div class=\"comments-pager\" data-page=\"").append(current).append("\" data-pages=\"")
                .append(pages).append("\">")
            for (number in 1..pages) {
                append("<a class=\"page").append(if (number == current) " current" else "").append("\" href=\"")
                    .append(path).append("?page=").append(number).append("\">").append(number).append("</a> ")
            }
            append("</div>")
            for (thread in threads.drop((current - 1) * COMMENTS_PAGE_SIZE).take(COMMENTS_PAGE_SIZE)) {
                val author = stubData.user(thread.author)
                append("<div class=\"comment\" data-id=\"").append(thread.id).append("\" data-username=\"")
                    .append(esc(thread.author)).append("\">")
                append("<div class=\"comment-main\">")
                append("<img class=\"avatar\" src=\"").append(avatar(thread.author)).append("\" alt=\"\">")
                append("<span class=\"nickname\">").append(esc(nickname(thread.author))).append("</span>")
                append("<span class=\"user-rating\">").append(esc(author?.rating ?: "")).append("</span>")
                append("<span class=\"date\">").append(thread.date.format(COMMENT_DATE)).append("</span>")
                append("<div class=\"comment-text\">").append(esc(thread.text).replace("\n", "<br>")).append("</div>")
                if (visitor.login != null && visitor.login == thread.author) {
                    append("<a class=\"comment-delete\" data-id=\"").append(thread.id).append("\" href=\"#\">Удалить</a>")
                }
                append("</div><div class=\"replies\">")
                for (reply in all.filter { it.parent == thread.id }) {
                    append("<div class=\"reply\" data-id=\"").append(reply.id).append("\" data-parent=\"")
                        .append(thread.id).append("\" data-username=\"").append(esc(reply.author)).append("\">")
                    append("<img class=\"avatar\" src=\"").append(avatar(reply.author)).append("\" alt=\"\">")
                    append("<span class=\"nickname\">").append(esc(nickname(reply.author))).append("</span>")
                    append("<span class=\"reply-to\">").append(esc(nickname(reply.replyTo ?: thread.author))).append("</span>")
                    append("<span class=\"date\">").append(reply.date.format(COMMENT_DATE)).append("</span>")
                    append("<div class=\"reply-text\">").append(esc(reply.text).replace("\n", "<br>")).append("</div>")
                    if (visitor.login != null && visitor.login == reply.author) {
                        append("<a class=\"comment-delete\" data-id=\"").append(reply.id).append("\" href=\"#\">Удалить</a>")
                    }
                    append("</div>")
                }
                append("</div></div>")
            }
            append("</div>")
        }
    }

    private fun schedulePage(request: StubRequest): StubResponse {
        val visitor = visitorOf(request)
        val followed = visitor.login?.let { follows[it] }.orEmpty()
        val upcoming = stubData.episodes.filter { !released(it) }
            .sortedWith(compareBy<StubEpisode> { it.date }.thenBy { it.id })
        val body = buildString {
            append("<div class=\"schedule\"><h1>Расписание</h1>")
            for ((date, episodes) in upcoming.groupBy { it.date }) {
                append("<div class=\"schedule-day\"><div class=\"day-title\">").append(ruDate(date)).append("</div>")
                for (episode in episodes) {
                    val serie = episode.serie
                    append("<div class=\"schedule-row\" data-serial-id=\"").append(serie.id).append("\">")
                    append("<a class=\"serie-link\" href=\"").append(serie.path).append("\"><img class=\"poster\" src=\"")
                        .append(img("/posters/${serie.id}/poster.jpg")).append("\" alt=\"\"></a>")
                    append("<div class=\"name-ru\">").append(esc(serie.title)).append("</div>")
                    append("<div class=\"name-en\">").append(esc(serie.titleOrig)).append("</div>")
                    append("<a class=\"episode-link\" href=\"").append(episode.path).append("\">")
                        .append(episode.label).append("</a>")
                    append("<div class=\"follow-btn").append(if (serie.id in followed) " checked" else "")
                        .append("\" data-id=\"").append(serie.id).append("\"></div>")
                    append("</div>")
                }
                append("</div>")
            }
            append("</div>")
        }
        return page(visitor, "Расписание", body)
    }

    private fun newsListPage(request: StubRequest, pageNumber: Int, category: Int): StubResponse {
        val visitor = visitorOf(request)
        val all = stubData.news.filter { category == 0 || it.category == category }
            .sortedWith(compareByDescending<StubNews> { it.date }.thenByDescending { it.id.toInt() })
        val rows = if (pageNumber < 1) emptyList()
        else all.drop((pageNumber - 1) * NEWS_PAGE_SIZE).take(NEWS_PAGE_SIZE)
        val body = buildString {
            append("<div class=\"news-list\"><div class=\"news-categories\">")
            append("<a class=\"category\" href=\"/news/page_1/type_0/\">Все</a> ")
            for ((id, name) in stubData.newsCategories.toSortedMap()) {
                append("<a class=\"category\" href=\"/news/page_1/type_").append(id).append("/\">").append(esc(name)).append("</a> ")
            }
            append("</div>")
            for (news in rows) {
                append("<a class=\"row no-decoration\" href=\"").append(news.path).append("\">")
                append("<div class=\"picture-box\"><img class=\"thumb\" src=\"").append(img("/news/${news.id}/thumb.jpg"))
                    .append("\" alt=\"\"><div class=\"overlay\">").append(esc(stubData.newsCategories[news.category] ?: ""))
                    .append("</div></div>")
                append("<div class=\"news-title\">").append(esc(news.title)).append("</div>")
                append("<div class=\"news-text\">").append(esc(news.description)).append("</div>")
                append("<div class=\"news-date\">").append(ruDate(news.date)).append("</div>")
                append("<div class=\"comment-blue-box\">").append(commentCount("news", news.id)).append("</div>")
                append("</a>")
            }
            append("</div>")
        }
        return page(visitor, "Новости", body)
    }

    private fun newsPage(request: StubRequest, news: StubNews): StubResponse {
        val visitor = visitorOf(request)
        val body = buildString {
            append("<div class=\"news-article\" data-id=\"").append(news.id).append("\">")
            append("<h1 class=\"news-title\">").append(esc(news.title)).append("</h1>")
            append("<div class=\"news-date\">").append(ruDate(news.date)).append("</div>")
            append("<div class=\"news-category\">").append(esc(stubData.newsCategories[news.category] ?: "")).append("</div>")
            append("<div class=\"news-body\">")
            for (block in news.blocks) {
                append("<div class=\"news-block\"><div class=\"block-text\">")
                for (paragraph in block.paragraphs) append("<p>").append(esc(paragraph)).append("</p>")
                append("</div>")
                if (block.images.isNotEmpty()) {
                    append("<div class=\"block-images\">")
                    for (image in block.images) {
                        append("<figure><img src=\"").append(esc(image.src)).append("\" alt=\"\"><figcaption>")
                            .append(esc(image.caption)).append("</figcaption></figure>")
                    }
                    append("</div>")
                }
                block.video?.let {
                    append("<div class=\"block-video\" data-video=\"").append(esc(it.url)).append("\" data-cover=\"")
                        .append(esc(it.cover)).append("\"><img class=\"video-cover\" src=\"").append(esc(it.cover))
                        .append("\" alt=\"\"><span class=\"video-caption\">").append(esc(it.caption)).append("</span></div>")
                }
                append("</div>")
            }
            append("</div>")
            append(commentsBlock(visitor, "news", news.id, news.path, request.query["page"]))
            append("</div>")
        }
        return page(visitor, news.title, body)
    }

    private fun profilePage(request: StubRequest): StubResponse {
        val visitor = visitorOf(request)
        val user = visitor.login?.let { stubData.user(it) }
        val body = if (user == null) {
            "<div class=\"profile\"><div class=\"login-required\">Войдите, чтобы увидеть профиль</div></div>"
        } else {
            "<div class=\"profile\"><div class=\"user-block\"><img class=\"avatar\" src=\"${avatar(user.login)}\" alt=\"\">" +
                    "<div class=\"nickname\">${esc(user.nickname)}</div>" +
                    "<div class=\"user-rating\">${esc(user.rating)}</div></div></div>"
        }
        return page(visitor, "Профиль", body)
    }

    /** A new code for the visitor of the cookie, whose cookie is always (re)sent with the picture. */
    private fun captcha(request: StubRequest): StubResponse {
        val visitor = visitorOf(request)
        if (request.setCookies.isEmpty()) request.setCookie(VISITOR_COOKIE, visitor.sid)
        val code = CaptchaImage.newCode()
        visitor.captcha = code
        lastCaptcha = code
        return StubResponse(200, "image/png", CaptchaImage.png(code))
    }

    /** Torrents of a released episode, or of a season with released episodes, one per quality. */
    private fun torrentList(id: String): List<Pair<String, String>> {
        val episode = stubData.episode(id)
        if (episode != null) {
            if (!released(episode)) return emptyList()
            val tag = String.format(Locale.US, "S%02dE%02d", episode.season.number, episode.number)
            return episode.serie.torrentQualities.map { "${episode.serie.titleOrig} $tag $it" to it }
        }
        val season = stubData.season(id) ?: return emptyList()
        if (season.episodes.none { released(it) }) return emptyList()
        val tag = String.format(Locale.US, "S%02d", season.number)
        return season.serie.torrentQualities.map { "${season.serie.titleOrig} $tag $it" to it }
    }

    private fun torrentsPage(request: StubRequest, id: String): StubResponse {
        val visitor = visitorOf(request)
        val body = buildString {
            append("<div class=\"torrents\" data-id=\"").append(id).append("\">")
            for ((name, quality) in torrentList(id)) {
                val size = when (quality) { "1080p" -> "2.1 GB"; "720p" -> "1.2 GB"; else -> "450 MB" }
                append("<div class=\"torrent-row\"><a class=\"download-link\" href=\"/torrents/file/").append(id)
                    .append("/").append(esc(quality)).append(".torrent\">").append(esc(name)).append("</a>")
                append("<span class=\"torrent-size\">").append(size).append("</span></div>")
            }
            append("</div>")
        }
        return page(visitor, "Торренты", body)
    }

    /** A small bencoded torrent file, so that download links lead somewhere. */
    private fun torrentFile(id: String, quality: String): StubResponse {
        val name = torrentList(id).firstOrNull { it.second == quality }?.first ?: return StubResponse.notFound()
        val out = ByteArrayOutputStream()
        fun bytes(value: ByteArray) {
            out.write("${value.size}:".toByteArray(Charsets.US_ASCII))
            out.write(value)
        }
        fun text(value: String) = bytes(value.toByteArray(Charsets.UTF_8))
        fun raw(value: String) = out.write(value.toByteArray(Charsets.US_ASCII))
        raw("d"); text("announce"); text("http://tracker.fenvanix.test/announce")
        raw("4:infod"); text("length"); raw("i1048576e"); text("name"); text("$name.mkv")
        // The pieces value is a fixed byte pattern, not the SHA-1 hashes of real data that a
        // torrent holds. Its 80 bytes still match the piece count that length 1048576 gives at
        // piece length 262144: 4 pieces, 20 bytes each.
        text("piece length"); raw("i262144e"); text("pieces"); bytes(ByteArray(80) { (it * 7).toByte() })
        raw("ee")
        return StubResponse(200, "application/x-bittorrent", out.toByteArray())
    }

    // ---- Backend ----

    private fun error(code: String): JSONObject = JSONObject().put("error", code)

    private fun ok(): JSONObject = JSONObject().put("result", "ok")

    /** Runs action for the request's visitor when the form's session is that visitor's key. */
    private fun withSession(
        visitor: Visitor?,
        form: Map<String, String>,
        needsUser: Boolean = true,
        action: (String?) -> JSONObject
    ): JSONObject {
        if (visitor == null || form["session"] != visitor.sessionKey) return error("session")
        if (needsUser && visitor.login == null) return error("auth")
        return action(visitor.login)
    }

    private fun backend(request: StubRequest): StubResponse {
        val form = request.form
        val visitor = request.cookies[VISITOR_COOKIE]?.let { visitors[it] }
        val answer = when ("${form["act"]}/${form["type"]}") {
            "serial/search" -> catalogue(visitor?.login, form)
            "serial/getmarks" -> marks(visitor?.login, form["id"])
            "common/search" -> withSession(visitor, form, needsUser = false) { search(form["val"].orEmpty()) }
            "serial/follow" -> withSession(visitor, form) { follow(it!!, form["id"]) }
            "serial/markepisode" -> withSession(visitor, form) { markEpisode(it!!, form["val"], form["mode"]) }
            "serial/markseason" -> withSession(visitor, form) { markSeason(it!!, form["val"], form["mode"]) }
            "serial/rate_episode" -> withSession(visitor, form) { rate(it!!, form["val"].orEmpty()) }
            "comments/send_comment" -> withSession(visitor, form) { sendComment(it!!, form) }
            "comments/del" -> withSession(visitor, form) { deleteComment(it!!, form["id"]) }
            "users/login" -> login(request, visitor, form)
            else -> error("unknown_action")
        }
        return StubResponse.text(answer.toString(), BACKEND_TYPE)
    }

    private fun lastRelease(serie: StubSerie): LocalDate =
        serie.episodes.filter { released(it) }.maxOfOrNull { it.date } ?: LocalDate.MIN

    /** o: offset, s: 1 rating, 2 title, 3 latest episode; t: 0 all, 1 new, 2 filming, 5 finished, 99 followed. */
    private fun catalogue(login: String?, form: Map<String, String>): JSONObject {
        val offset = form["o"]?.toIntOrNull() ?: 0
        val followed = login?.let { follows[it] }.orEmpty()
        val chosen = when (form["t"]?.toIntOrNull() ?: 0) {
            1 -> stubData.series.filter { it.isNew }
            2 -> stubData.series.filter { it.status == "Снимается" }
            5 -> stubData.series.filter { it.status == "Завершен" }
            99 -> stubData.series.filter { it.id in followed }
            else -> stubData.series
        }
        val collator = Collator.getInstance(Locale("ru"))
        val sorted = when (form["s"]?.toIntOrNull() ?: 3) {
            1 -> chosen.sortedByDescending { it.rating }
            2 -> chosen.sortedWith { a, b -> collator.compare(a.title, b.title) }
            else -> chosen.sortedByDescending { lastRelease(it) }
        }
        val data = JSONArray()
        for (serie in sorted.drop(maxOf(0, offset)).take(CATALOGUE_PAGE_SIZE)) {
            data.put(
                JSONObject()
                    .put("id", serie.id)
                    .put("title", serie.title)
                    .put("title_orig", serie.titleOrig)
                    .put("rating", serie.rating)
                    .put("img", img("/posters/${serie.id}/image.jpg"))
                    .put("link", serie.path)
                    .put("favorited", serie.id in followed)
            )
        }
        return JSONObject().put("data", data)
    }

    private fun marks(login: String?, serieId: String?): JSONObject {
        val serie = stubData.serie(serieId)
        val seen = login?.let { watched[it] }.orEmpty()
        val data = JSONArray()
        serie?.episodes?.filter { it.id in seen }?.forEach { data.put(it.id) }
        return JSONObject().put("data", data)
    }

    private fun search(query: String): JSONObject {
        val series = JSONArray()
        if (query.isNotBlank()) {
            stubData.series.filter {
                it.title.contains(query.trim(), ignoreCase = true) || it.titleOrig.contains(query.trim(), ignoreCase = true)
            }.forEach {
                series.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("title", it.title)
                        .put("title_orig", it.titleOrig)
                        .put("icon", img("/posters/${it.id}/icon.jpg"))
                        .put("link", it.path)
                )
            }
        }
        return JSONObject().put("data", JSONObject().put("series", series))
    }

    private fun follow(login: String, serieId: String?): JSONObject {
        val serie = stubData.serie(serieId) ?: return error("not_found")
        val set = follows.getOrPut(login) { mutableSetOf() }
        val now = if (serie.id in set) { set.remove(serie.id); false } else { set.add(serie.id); true }
        return ok().put("followed", now)
    }

    private fun setWatched(login: String, episodes: List<StubEpisode>, mode: String?): JSONObject {
        val set = watched.getOrPut(login) { mutableSetOf() }
        when (mode) {
            "on" -> episodes.forEach { set.add(it.id) }
            "off" -> episodes.forEach { set.remove(it.id) }
            else -> return error("bad_mode")
        }
        return ok()
    }

    private fun markEpisode(login: String, episodeId: String?, mode: String?): JSONObject {
        val episode = stubData.episode(episodeId)?.takeIf { released(it) } ?: return error("not_found")
        return setWatched(login, listOf(episode), mode)
    }

    private fun markSeason(login: String, seasonId: String?, mode: String?): JSONObject {
        val season = stubData.season(seasonId) ?: return error("not_found")
        return setWatched(login, season.episodes.filter { released(it) }, mode)
    }

    /** val is "rating,ratingId"; the rating id is the episode id the episode page gives. */
    private fun rate(login: String, value: String): JSONObject {
        val rating = value.substringBefore(',').trim().toIntOrNull()
        val episode = stubData.episode(value.substringAfter(',', "").trim())?.takeIf { released(it) }
        if (rating == null || rating !in 1..10 || episode == null) return error("bad_value")
        ratings.getOrPut(login) { mutableMapOf() }[episode.id] = rating
        return ok().put("rating", format(ratingValue(episode)))
    }

    /**
     * sub names what id is ("episode" or "news"); an id that is not of that kind is looked up as
     * the other. parent_id is the thread to reply in (0: a new thread), reply the comment answered.
     */
    private fun sendComment(login: String, form: Map<String, String>): JSONObject {
        val id = form["id"].orEmpty()
        val type = when {
            form["sub"] == "news" && stubData.newsItem(id) != null -> "news"
            stubData.episode(id) != null -> "episode"
            stubData.newsItem(id) != null -> "news"
            else -> return error("not_found")
        }
        val text = form["text"].orEmpty().trim()
        if (text.isEmpty()) return error("empty_text")
        val parentId = form["parent_id"]?.toIntOrNull() ?: 0
        var parent: Int? = null
        var replyTo: String? = null
        if (parentId != 0) {
            val parentComment = comments.firstOrNull { it.id == parentId && it.type == type && it.target == id }
                ?: return error("not_found")
            parent = parentComment.parent ?: parentComment.id
            val answered = form["reply"]?.toIntOrNull()?.let { r -> comments.firstOrNull { it.id == r } } ?: parentComment
            replyTo = answered.author
        }
        val comment = StubComment(nextCommentId++, type, id, login, LocalDateTime.now().withNano(0), text, parent, replyTo)
        comments += comment
        return ok().put("id", comment.id.toString())
    }

    /** Only the author may delete; deleting a thread's first comment deletes its replies too. */
    private fun deleteComment(login: String, id: String?): JSONObject {
        val comment = comments.firstOrNull { it.id.toString() == id } ?: return error("not_found")
        if (comment.author != login) return error("forbidden")
        comments.removeAll { it.id == comment.id || it.parent == comment.id }
        return ok()
    }

    /**
     * After a wrong password (or unknown login) the site asks that login for a captcha until it
     * signs in: without captcha_shown=1 it answers captcha_required, and a code that is not the
     * one drawn for the request's visitor cookie answers wrong_captcha. Each drawn code serves one
     * try. Success sets a new visitor cookie bound to the user and answers its session key.
     */
    private fun login(request: StubRequest, visitor: Visitor?, form: Map<String, String>): JSONObject {
        val login = form["login"].orEmpty().trim()
        val password = form["password"].orEmpty()
        val key = login.lowercase()
        if (key in captchaRequired) {
            if (form["captcha_shown"] != "1") return error("captcha_required")
            val expected = visitor?.captcha
            visitor?.captcha = null
            if (expected == null || form["captcha"].orEmpty().trim() != expected) return error("wrong_captcha")
        }
        val user = stubData.users.firstOrNull { it.login.equals(login, ignoreCase = true) }
        if (user == null || user.password != password) {
            captchaRequired += key
            return error("wrong_credentials")
        }
        captchaRequired -= key
        val signed = addVisitor(user.login)
        request.setCookie(VISITOR_COOKIE, signed.sid)
        return ok().put("session", signed.sessionKey).put("nickname", user.nickname)
    }
}
