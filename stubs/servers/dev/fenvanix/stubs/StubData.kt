// Stand-in data for the site and balancer stand-ins (SiteStub, BalancerStub), for tests and the
// start command: reads stubs/data.json, invented data, nothing real.
package dev.fenvanix.stubs

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

class StubUser(
    val login: String,
    val password: String,
    val nickname: String,
    val rating: String,
    val favorites: List<String>,
    val watched: List<String>,
    val ratings: Map<String, Int>
)

class StubEpisode(
    val id: String,
    val number: Int,
    val title: String,
    val date: LocalDate,
    val rating: Double,
    val votes: Int,
    val duration: Int
) {
    lateinit var season: StubSeason

    val serie: StubSerie get() = season.serie

    /** The site's form of an episode everywhere: "N сезон M серия". */
    val label: String get() = "${season.number} сезон $number серия"

    val path: String get() = serie.path + "season-${season.number}/episode-$number/"
}

class StubSeason(val id: String, val number: Int, val episodes: List<StubEpisode>) {
    lateinit var serie: StubSerie
}

class StubTrailer(val video: String, val cover: String)

class StubSerie(
    val id: String,
    val title: String,
    val titleOrig: String,
    val status: String,
    val isNew: Boolean,
    val year: Int,
    val country: String,
    val network: String,
    val rating: Double,
    val genres: List<String>,
    val description: List<String>,
    val trailer: StubTrailer?,
    val torrentQualities: List<String>,
    val seasons: List<StubSeason>
) {
    /** "/serial-101-Northern_Lights/": the id, then the original title as a slug. */
    val path: String
        get() = "/serial-$id-" + titleOrig.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_') + "/"

    val episodes: List<StubEpisode> get() = seasons.flatMap { it.episodes }
}

class StubImage(val src: String, val caption: String)

class StubVideo(val url: String, val cover: String, val caption: String)

class StubNewsBlock(val paragraphs: List<String>, val images: List<StubImage>, val video: StubVideo?)

class StubNews(
    val id: String,
    val title: String,
    val date: LocalDate,
    val category: Int,
    val description: String,
    val blocks: List<StubNewsBlock>
) {
    val path: String get() = "/news/id$id"
}

/** A comment as the site keeps it; parent is the thread's first comment for a reply. */
class StubComment(
    val id: Int,
    val type: String,
    val target: String,
    val author: String,
    val date: LocalDateTime,
    val text: String,
    val parent: Int?,
    val replyTo: String?
)

class BalancerSerie(val key: String, val title: String, val seasons: Map<Int, Set<Int>>)

class StubData(
    val today: LocalDate,
    val staticHost: String,
    val torrentQualities: List<String>,
    val newsCategories: Map<Int, String>,
    val users: List<StubUser>,
    val series: List<StubSerie>,
    val news: List<StubNews>,
    val comments: List<StubComment>,
    val balancer: List<BalancerSerie>
) {
    val episodes: List<StubEpisode> get() = series.flatMap { it.episodes }

    fun user(login: String?): StubUser? = users.firstOrNull { it.login == login }

    fun serie(id: String?): StubSerie? = series.firstOrNull { it.id == id }

    fun episode(id: String?): StubEpisode? = episodes.firstOrNull { it.id == id }

    fun season(id: String?): StubSeason? = series.flatMap { it.seasons }.firstOrNull { it.id == id }

    fun newsItem(id: String?): StubNews? = news.firstOrNull { it.id == id }

    fun isReleased(episode: StubEpisode): Boolean = !episode.date.isAfter(today)

    companion object {
        /** The system property "fenvanix.stubs.data", else stubs/data.json in the working directory. */
        fun defaultFile(): File = File(System.getProperty("fenvanix.stubs.data") ?: "stubs/data.json")

        private val COMMENT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        fun load(file: File = defaultFile()): StubData {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val defaultQualities = strings(root.getJSONArray("torrentQualities"))

            val categories = mutableMapOf<Int, String>()
            val categoriesJson = root.getJSONObject("newsCategories")
            for (key in categoriesJson.keys()) categories[key.toInt()] = categoriesJson.getString(key)

            val users = objects(root.getJSONArray("users")).map { u ->
                val ratingsJson = u.optJSONObject("ratings") ?: JSONObject()
                val ratings = mutableMapOf<String, Int>()
                for (key in ratingsJson.keys()) ratings[key] = ratingsJson.getInt(key)
                StubUser(
                    u.getString("login"), u.getString("password"), u.getString("nickname"),
                    u.optString("rating", ""),
                    strings(u.optJSONArray("favorites")), strings(u.optJSONArray("watched")), ratings
                )
            }

            val series = objects(root.getJSONArray("series")).map { s ->
                val seasons = objects(s.getJSONArray("seasons")).map { season ->
                    val episodes = objects(season.getJSONArray("episodes")).map { e ->
                        StubEpisode(
                            e.getString("id"), e.getInt("number"), e.getString("title"),
                            LocalDate.parse(e.getString("date")), e.optDouble("rating", 0.0),
                            e.optInt("votes", 0), e.optInt("duration", 45)
                        )
                    }
                    StubSeason(season.getString("id"), season.getInt("number"), episodes)
                        .also { parent -> episodes.forEach { it.season = parent } }
                }
                val trailer = s.optJSONObject("trailer")?.let {
                    StubTrailer(it.getString("video"), it.getString("cover"))
                }
                StubSerie(
                    s.getString("id"), s.getString("title"), s.getString("titleOrig"),
                    s.getString("status"), s.optBoolean("new", false), s.getInt("year"),
                    s.getString("country"), s.getString("network"), s.getDouble("rating"),
                    strings(s.getJSONArray("genres")), strings(s.getJSONArray("description")),
                    trailer,
                    s.optJSONArray("torrentQualities")?.let { strings(it) } ?: defaultQualities,
                    seasons
                ).also { parent -> seasons.forEach { it.serie = parent } }
            }

            val news = objects(root.getJSONArray("news")).map { n ->
                val blocks = objects(n.getJSONArray("blocks")).map { b ->
                    val images = objects(b.optJSONArray("images")).map {
                        StubImage(it.getString("src"), it.optString("caption", ""))
                    }
                    val video = b.optJSONObject("video")?.let {
                        StubVideo(it.getString("url"), it.getString("cover"), it.optString("caption", ""))
                    }
                    StubNewsBlock(strings(b.getJSONArray("text")), images, video)
                }
                StubNews(
                    n.getString("id"), n.getString("title"), LocalDate.parse(n.getString("date")),
                    n.getInt("category"), n.getString("description"), blocks
                )
            }

            val comments = objects(root.getJSONArray("comments")).map { c ->
                StubComment(
                    c.getInt("id"), c.getString("type"), c.getString("target"), c.getString("author"),
                    LocalDateTime.parse(c.getString("date"), COMMENT_DATE), c.getString("text"),
                    if (c.has("parent")) c.getInt("parent") else null,
                    if (c.has("replyTo")) c.getString("replyTo") else null
                )
            }

            val balancer = objects(root.getJSONObject("balancer").getJSONArray("series")).map { b ->
                val seasonsJson = b.getJSONObject("seasons")
                val seasons = mutableMapOf<Int, Set<Int>>()
                for (key in seasonsJson.keys()) {
                    val numbers = seasonsJson.getJSONArray(key)
                    seasons[key.toInt()] = (0 until numbers.length()).map { numbers.getInt(it) }.toSet()
                }
                BalancerSerie(b.getString("key"), b.getString("title"), seasons)
            }

            return StubData(
                LocalDate.parse(root.getString("today")), root.getString("staticHost"),
                defaultQualities, categories, users, series, news, comments, balancer
            )
        }

        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }

        private fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }
    }
}
