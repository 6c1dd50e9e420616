// Stand-in for the video balancer, for tests and the start command: its search API and the player
// pages it points to, on 127.0.0.1, from the "balancer" part of stubs/data.json.
package dev.fenvanix.stubs

import java.io.File

import org.json.JSONObject

/**
 * The balancer stand-in.
 *
 * GET [API_PATH]?title=<original title>&season=N&episode=M answers
 * {"title":..,"season":N,"episode":M,"iframe_url":"//127.0.0.1:PORT/player/<key>/N/M"} for an
 * episode it knows, and {"jsonError":"..."} otherwise (unknown series or episode, missing
 * parameters). The player page holds `<div id="player" data-config='{"hls":"//127.0.0.1:PORT/hls/<key>-sNeM/index.m3u8",...}'>`.
 */
class BalancerStub(private val dataFile: File = StubData.defaultFile()) {

    companion object {
        const val API_PATH = "/api/videos.json"
    }

    @Volatile
    private var series: List<BalancerSerie> = emptyList()

    private val server = StubServer("fenvanix-balancer-stub", ::route)

    /** "http://127.0.0.1:PORT" while running, no trailing slash. */
    @Volatile
    var baseUrl: String = ""
        private set

    /** The search API's URL, for GlobalVariables.HDVB_API_URL. */
    val apiUrl: String get() = baseUrl + API_PATH

    /** Starts on port (0 = a free one) from the data file afresh; returns the base URL. */
    fun start(port: Int = 0): String {
        series = StubData.load(dataFile).balancer
        baseUrl = server.start(port)
        return baseUrl
    }

    fun stop() {
        server.stop()
        baseUrl = ""
    }

    /** Whether the balancer has that episode of the series with that original title. */
    fun knows(title: String, season: Int, episode: Int): Boolean = find(title, season, episode) != null

    private fun find(title: String, season: Int, episode: Int): BalancerSerie? =
        series.firstOrNull { it.title.equals(title.trim(), ignoreCase = true) }
            ?.takeIf { episode in it.seasons[season].orEmpty() }

    private fun hostPart(): String = baseUrl.substringAfter(':')

    private fun json(body: JSONObject) = StubResponse.text(body.toString(), "application/json; charset=utf-8")

    private fun route(request: StubRequest): StubResponse {
        val path = request.path
        if (request.method != "GET" && request.method != "HEAD") return StubResponse.notFound()
        if (path == API_PATH) return api(request.query)
        Regex("^/player/([A-Za-z0-9]+)/(\\d+)/(\\d+)/?$").find(path)?.let {
            return player(it.groupValues[1], it.groupValues[2].toInt(), it.groupValues[3].toInt())
        }
        return StubResponse.notFound()
    }

    private fun api(query: Map<String, String>): StubResponse {
        val title = query["title"].orEmpty()
        val season = query["season"]?.toIntOrNull()
        val episode = query["episode"]?.toIntOrNull()
        if (title.isBlank() || season == null || episode == null) {
            return json(JSONObject().put("jsonError", "Нужны title, season и episode"))
        }
        val serie = series.firstOrNull { it.title.equals(title.trim(), ignoreCase = true) }
            ?: return json(JSONObject().put("jsonError", "Сериал не найден"))
        if (episode !in serie.seasons[season].orEmpty()) {
            return json(JSONObject().put("jsonError", "Серия не найдена"))
        }
        return json(
            JSONObject()
                .put("title", serie.title)
                .put("season", season)
                .put("episode", episode)
                .put("iframe_url", "${hostPart()}/player/${serie.key}/$season/$episode")
        )
    }

    private fun player(key: String, season: Int, episode: Int): StubResponse {
        val serie = series.firstOrNull { it.key == key }
            ?.takeIf { episode in it.seasons[season].orEmpty() } ?: return StubResponse.notFound()
        val config = JSONObject()
            .put("hls", "${hostPart()}/hls/${serie.key}-s${season}e$episode/index.m3u8")
            .put("title", "${serie.title} S${season}E$episode")
            .put("qualities", "360,720,1080")
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Player</title></head><body>" +
                "<div id=\"player\" data-config=\"${esc(config.toString())}\"></div>" +
                "<script>/* player */</script></body></html>"
        return StubResponse.html(html)
    }
}
