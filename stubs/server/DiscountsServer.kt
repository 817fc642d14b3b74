// Stand-in for the discounts API server and the home-screen JSON host, which can't be had here.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Serves, on 127.0.0.1 and a free port:
 *  - GET /api/points_ec.php, /api/directory.php, /api/ac.php, /api/discount.php, computed from the
 *    data files in [dataDir] (discounts.json, categories.json, area.json). Each 200 body is wrapped
 *    in one extra character at each end ("[{..}]", "[[..]]"), which the app's client strips.
 *  - GET /home/<name>.json: the file data/home/<name>.json as stored.
 * Everything else answers 404.
 *
 * [dataDir] defaults to stubs/server/data under the working directory, the project's root.
 */
class DiscountsServer(private val dataDir: File = File("stubs/server/data")) {

    private var server: HttpServer? = null
    private val data = Data.load(dataDir)
    private val log: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val open = AtomicInteger()

    /** "http://127.0.0.1:<port>"; the app appends /api/... */
    val baseUrl: String
        get() = "http://127.0.0.1:${port()}"

    /** "http://127.0.0.1:<port>/home/", ending in "/" as the home client needs. */
    val homeUrl: String
        get() = "http://127.0.0.1:${port()}/home/"

    /** True while a request is being answered. */
    val busy: Boolean
        get() = open.get() > 0

    /** Path and query ("path?query", raw as received) of every request, in arrival order. */
    val requests: List<String>
        get() = synchronized(log) { ArrayList(log) }

    fun start(): DiscountsServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            executor = Executors.newFixedThreadPool(4)
            start()
        }
        return this
    }

    private fun port(): Int = server?.address?.port ?: throw IllegalStateException("DiscountsServer is not started")

    // ---------------------------------------------------------------- HTTP

    private class Reply(val status: Int, val body: String)

    private fun handle(exchange: HttpExchange) {
        open.incrementAndGet()
        try {
            val uri = exchange.requestURI
            val rawQuery = uri.rawQuery
            log.add(if (rawQuery == null) uri.rawPath else uri.rawPath + "?" + rawQuery)
            val reply = route(uri.rawPath, parseQuery(rawQuery))
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
            open.decrementAndGet()
        }
    }

    private fun route(path: String, q: Map<String, String>): Reply {
        val d = data
        return when {
            path == "/api/points_ec.php" -> Reply(200, wrap(points(d, q)))
            path == "/api/directory.php" -> Reply(200, wrap(directory(d, q)))
            path == "/api/ac.php" -> Reply(200, wrap(suggestions(d, q)))
            path == "/api/discount.php" -> discount(d, q)?.let { Reply(200, wrap(it)) } ?: notFound()
            path.startsWith("/home/") -> homeFile(path.removePrefix("/home/"))
            else -> notFound()
        }
    }

    private fun notFound() = Reply(404, error("not found"))

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }.let { gson.toJson(it) }

    /** One extra character at each end: {..} becomes [{..}], [..] becomes [[..]]. */
    private fun wrap(json: JsonElement): String = "[" + gson.toJson(json) + "]"

    private fun homeFile(name: String): Reply {
        val file = File(File(dataDir, "home"), name)
        if (!file.isFile) return notFound()
        return Reply(200, file.readText(Charsets.UTF_8))
    }

    // ---------------------------------------------------------------- endpoints

    /** ModelOMT: one point per location of every matching discount. */
    private fun points(d: Data, q: Map<String, String>): JsonObject {
        val center = d.centerFor(q)
        val lto = q["lto"]?.trim() == "1"
        val matching = d.discounts
            .filter { d.inCategory(it, q["cat"]) }
            .filter { !lto || it.endDate.isNotEmpty() }
        var located = matching.flatMap { disc ->
            disc.locations.indices.map { i -> Triple(disc, i, center.distanceTo(disc.locations[i])) }
        }
        if (q["sort"]?.trim()?.lowercase(Locale.ROOT) == "closest") {
            located = located.sortedBy { it.third } // stable: ties keep data order
        }
        val (page, size) = paging(q)
        val pageItems = pageOf(located, page, size)
        return JsonObject().apply {
            addProperty("page", page.toString())
            addProperty("size", size)
            addProperty("total", located.size)
            addProperty("center_lat", center.lat)
            addProperty("center_lon", center.lon)
            addProperty("radius", d.radius)
            add("points", JsonArray().apply { pageItems.forEach { add(pointJson(it.first, it.second, center)) } })
            addProperty("status", "ok")
        }
    }

    /** Without q: OnlineOffersResponse of the online discounts. With q: DirectoryOMT of a search. */
    private fun directory(d: Data, q: Map<String, String>): JsonObject {
        val term = q["q"]?.let { decodeOnce(it) }?.trim().orEmpty()
        val lto = q["lto"]?.trim() == "1"
        val matching = d.discounts
            .filter { d.inCategory(it, q["cat"]) }
            .filter { !lto || it.endDate.isNotEmpty() }
            .filter {
                if (term.isEmpty()) it.availableOnline == 1 && it.redeemOnlineUrl.isNotEmpty()
                else it.title.contains(term, true) || it.merchant.contains(term, true) || it.keywords.contains(term, true)
            }
        val (page, size) = paging(q)
        return JsonObject().apply {
            addProperty("page", page.toString())
            addProperty("size", size)
            addProperty("total", matching.size)
            add("discounts", JsonArray().apply { pageOf(matching, page, size).forEach { add(directoryEntryJson(it)) } })
        }
    }

    /** List of SuggestionData: distinct titles and merchants containing the term. */
    private fun suggestions(d: Data, q: Map<String, String>): JsonArray {
        val term = q["term"]?.trim().orEmpty()
        val out = JsonArray()
        if (term.isEmpty()) return out
        val seen = HashSet<String>()
        for (disc in d.discounts) {
            for (value in listOf(disc.title, disc.merchant)) {
                if (value.contains(term, true) && seen.add(value.lowercase(Locale.ROOT))) {
                    out.add(JsonObject().apply {
                        addProperty("id", disc.id)
                        addProperty("label", value)
                        addProperty("value", value)
                    })
                }
            }
        }
        return out
    }

    /** Discount with its points, or null (404) for a missing or unknown id. */
    private fun discount(d: Data, q: Map<String, String>): JsonObject? {
        val id = q["id"]?.replace(" ", "")?.toIntOrNull() ?: return null
        val disc = d.discounts.firstOrNull { it.id == id } ?: return null
        val center = d.centerFor(q)
        val order = disc.locations.indices.sortedBy { center.distanceTo(disc.locations[it]) }
        return JsonObject().apply {
            addProperty("discount_id", disc.id)
            addProperty("title", disc.title)
            add("category", stringArray(disc.category))
            addProperty("merchant", disc.merchant)
            addProperty("keywords", disc.keywords)
            addProperty("description", disc.text("description"))
            addProperty("restrictions", disc.text("restrictions"))
            addProperty("available_online", disc.availableOnline)
            addProperty("redeem_online_url", disc.redeemOnlineUrl)
            addProperty("end_date", disc.endDate)
            addProperty("image_name", disc.text("image_name"))
            addProperty("has_ipad_image", disc.hasIpadImage)
            addProperty("logo_name", disc.text("logo_name"))
            add("points", JsonArray().apply { order.forEach { add(pointJson(disc, it, center)) } })
            addProperty("radius", d.radius)
            addProperty("center_lat", center.lat)
            addProperty("center_lon", center.lon)
            addProperty("favorite_count", disc.int("favorite_count", 0))
            addDetailFields(this, disc, includeShared = false)
        }
    }

    // ---------------------------------------------------------------- JSON shapes

    /** PointOMT for location [index] of [disc]; more_offers lists its other locations. */
    private fun pointJson(disc: Disc, index: Int, center: Place): JsonObject {
        val loc = disc.locations[index]
        val others = disc.locations.indices.filter { it != index }.sortedBy { center.distanceTo(disc.locations[it]) }
        return JsonObject().apply {
            addProperty("_type", "point")
            addProperty("_id", disc.locationId(index))
            add("category", stringArray(disc.category))
            addProperty("title", disc.title)
            addProperty("image_name", disc.text("image_name"))
            addProperty("zip_code", loc.zip)
            addProperty("merchant", disc.merchant)
            addProperty("has_ipad_image", disc.hasIpadImage)
            addProperty("state", loc.state)
            addProperty("discount_id", disc.id)
            addProperty("address_1", loc.address1)
            addProperty("logo_name", disc.text("logo_name"))
            addProperty("country", loc.country)
            addProperty("city", loc.city)
            add("location", JsonObject().apply {
                addProperty("lat", loc.lat.toString())
                addProperty("lon", loc.lon.toString())
            })
            addProperty("distance", center.distanceTo(loc))
            add("more_offers", JsonArray().apply {
                others.forEach { i ->
                    val o = disc.locations[i]
                    add(JsonObject().apply {
                        addProperty("_id", disc.locationId(i))
                        addProperty("discount_id", disc.id)
                        addProperty("distance", center.distanceTo(o))
                        addProperty("address_1", o.address1)
                        addProperty("address_2", o.address2)
                        addProperty("city", o.city)
                        addProperty("zip_code", o.zip)
                        addProperty("country", o.country)
                        addProperty("merchant", disc.merchant)
                        addProperty("phone", o.phone)
                        addProperty("state", o.state)
                    })
                }
            })
            addProperty("more_offers_total", others.size)
            addProperty("start_date", disc.textOrNull("start_date"))
            addProperty("end_date", disc.endDate.ifEmpty { null })
            addProperty("phone", loc.phone)
            addProperty("phone_number", loc.phone)
            addProperty("address_2", loc.address2)
        }
    }

    /** PointOMT-shaped discount for directory answers: distance 0, no location or more_offers. */
    private fun directoryEntryJson(disc: Disc): JsonObject = JsonObject().apply {
        addProperty("_type", "discount")
        addProperty("_id", disc.id.toString())
        add("category", stringArray(disc.category))
        addProperty("title", disc.title)
        addProperty("image_name", disc.text("image_name"))
        addProperty("merchant", disc.merchant)
        addProperty("has_ipad_image", disc.hasIpadImage)
        addProperty("discount_id", disc.id)
        addProperty("logo_name", disc.text("logo_name"))
        addProperty("distance", 0.0)
        addProperty("more_offers_total", 0)
        addProperty("start_date", disc.textOrNull("start_date"))
        addProperty("end_date", disc.endDate.ifEmpty { null })
        addDetailFields(this, disc, includeShared = true)
    }

    private fun addDetailFields(o: JsonObject, disc: Disc, includeShared: Boolean) {
        if (includeShared) {
            o.addProperty("description", disc.text("description"))
            o.addProperty("restrictions", disc.text("restrictions"))
            o.addProperty("available_online", disc.availableOnline)
            o.addProperty("redeem_online_url", disc.redeemOnlineUrl)
            o.addProperty("keywords", disc.keywords)
            o.addProperty("favorite_count", disc.int("favorite_count", 0))
        }
        o.addProperty("available_in_store", disc.int("available_in_store", -1))
        o.addProperty("available_by_phone", disc.int("available_by_phone", -1))
        for (k in listOf("redeem_online_instructions", "redeem_phone_number", "redeem_phone_code",
                         "redeem_phone_instructions", "redeem_store_locations_url", "redeem_store_description")) {
            o.addProperty(k, disc.text(k))
        }
    }

    private fun stringArray(values: List<String>) = JsonArray().apply { values.forEach { add(it) } }

    // ---------------------------------------------------------------- data

    private class Loc(
        val address1: String, val address2: String?, val city: String, val state: String,
        val zip: String, val country: String, val phone: String?, val lat: Double, val lon: Double
    )

    private class Disc(val json: JsonObject, val locations: List<Loc>) {
        val id: Int = json.get("discount_id").asInt
        val title: String = text("title")
        val merchant: String = text("merchant")
        val keywords: String = text("keywords")
        val endDate: String = text("end_date")
        val redeemOnlineUrl: String = text("redeem_online_url")
        val availableOnline: Int = int("available_online", -1)
        val hasIpadImage: Boolean = json.get("has_ipad_image")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        val category: List<String> = json.getAsJsonArray("category")?.map { it.asString } ?: emptyList()

        fun text(key: String): String = textOrNull(key) ?: ""
        fun textOrNull(key: String): String? = json.get(key)?.takeIf { !it.isJsonNull }?.asString
        fun int(key: String, default: Int): Int = json.get(key)?.takeIf { !it.isJsonNull }?.asInt ?: default
        fun locationId(index: Int) = "$id-${index + 1}"
    }

    private class Place(val lat: Double, val lon: Double) {
        /**
         * Great-circle distance in miles, rounded to two decimals and at least 0.01: the app reads
         * a distance of exactly 0.0 as "online, no location".
         */
        fun distanceTo(loc: Loc): Double {
            val r = 3958.7613
            val p1 = Math.toRadians(lat)
            val p2 = Math.toRadians(loc.lat)
            val dp = p2 - p1
            val dl = Math.toRadians(loc.lon - lon)
            val h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
            val miles = 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
            return maxOf(0.01, (miles * 100).roundToLong() / 100.0)
        }
    }

    private class Data(
        val discounts: List<Disc>,
        val center: Place,
        val radius: Double,
        val places: Map<String, Place>,
        val categoryNames: Map<String, String> // lower-case title, alias or id -> title
    ) {
        /** Request lat/lon if both parse (and are not 0,0), else a known zip or city, else the center. */
        fun centerFor(q: Map<String, String>): Place {
            val lat = q["lat"]?.trim()?.toDoubleOrNull()
            val lon = q["lon"]?.trim()?.toDoubleOrNull()
            if (lat != null && lon != null && !(lat == 0.0 && lon == 0.0)) return Place(lat, lon)
            val zip = q["zip"]?.trim()?.lowercase(Locale.ROOT).orEmpty()
            if (zip.isNotEmpty()) {
                places[zip]?.let { return it }
                places[zip.substringBefore(',').trim()]?.let { return it }
            }
            return center
        }

        /** No or blank cat matches all; else the discount's category list must hold that title. */
        fun inCategory(disc: Disc, cat: String?): Boolean {
            val key = cat?.trim()?.lowercase(Locale.ROOT)
            if (key.isNullOrEmpty()) return true
            val title = categoryNames[key] ?: key
            return disc.category.any { it.equals(title, ignoreCase = true) }
        }

        companion object {
            fun load(dir: File): Data {
                require(dir.isDirectory) { "discounts stub data folder not found: $dir" }
                val root = read(File(dir, "discounts.json"))
                val discounts = root.getAsJsonArray("discounts").map { e ->
                    val o = e.asJsonObject
                    val locs = o.getAsJsonArray("locations")?.map { l ->
                        val lo = l.asJsonObject
                        fun s(k: String) = lo.get(k)?.takeIf { !it.isJsonNull }?.asString
                        Loc(s("address_1") ?: "", s("address_2"), s("city") ?: "", s("state") ?: "",
                            s("zip_code") ?: "", s("country") ?: "US", s("phone"),
                            lo.get("lat").asDouble, lo.get("lon").asDouble)
                    } ?: emptyList()
                    Disc(o, locs)
                }
                val area = read(File(dir, "area.json"))
                val c = area.getAsJsonObject("center")
                val places = HashMap<String, Place>()
                area.getAsJsonArray("places")?.forEach { p ->
                    val po = p.asJsonObject
                    val place = Place(po.get("lat").asDouble, po.get("lon").asDouble)
                    po.getAsJsonArray("names").forEach { places[it.asString.lowercase(Locale.ROOT)] = place }
                }
                val names = HashMap<String, String>()
                read(File(dir, "categories.json")).getAsJsonArray("categories").forEach { e ->
                    val o = e.asJsonObject
                    val title = o.get("title").asString
                    names[title.lowercase(Locale.ROOT)] = title
                    o.get("id")?.let { names[it.asString.lowercase(Locale.ROOT)] = title }
                    o.getAsJsonArray("aliases")?.forEach { names[it.asString.lowercase(Locale.ROOT)] = title }
                }
                return Data(discounts, Place(c.get("lat").asDouble, c.get("lon").asDouble),
                            area.get("radius").asDouble, places, names)
            }

            @Suppress("DEPRECATION")
            private fun read(file: File): JsonObject =
                InputStreamReader(file.inputStream(), Charsets.UTF_8).use { JsonParser().parse(it).asJsonObject }
        }
    }

    companion object {
        private val gson = GsonBuilder().disableHtmlEscaping().create()

        /** Query parameters, decoded once (first value wins). */
        private fun parseQuery(raw: String?): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            if (raw.isNullOrEmpty()) return out
            for (pair in raw.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val name = decode(if (eq < 0) pair else pair.substring(0, eq))
                val value = if (eq < 0) "" else decode(pair.substring(eq + 1))
                if (!out.containsKey(name)) out[name] = value
            }
            return out
        }

        private fun decode(s: String): String = try {
            URLDecoder.decode(s, "UTF-8")
        } catch (e: IllegalArgumentException) {
            s
        }

        /** The app form-encodes the search term before the query is encoded again. */
        private fun decodeOnce(s: String) = decode(s)

        /** Page (1-based, at least 1) and size (default 20). */
        private fun paging(q: Map<String, String>): Pair<Int, Int> {
            val page = q["p"]?.trim()?.toIntOrNull()?.takeIf { it >= 1 } ?: 1
            val size = q["size"]?.trim()?.toIntOrNull()?.takeIf { it >= 1 } ?: 20
            return page to size
        }

        private fun <T> pageOf(items: List<T>, page: Int, size: Int): List<T> {
            val from = (page.toLong() - 1) * size
            if (from >= items.size) return emptyList()
            return items.subList(from.toInt(), minOf(items.size.toLong(), from + size).toInt())
        }
    }
}
