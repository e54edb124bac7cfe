/*
 * Stand-in for the JNC World API server, which can't be had here: not the real server, but a small
 * working one on the JDK's HttpServer that answers the app's requests (the repository package's
 * Retrofit interfaces) from its own data file, stubs/api-data.json, computing every answer from
 * that data: the version check, the user for a token ("Authorization: Bearer <token>"), the
 * categories and sizes, the new items, pages of filtered and sorted items, and bookmarks.
 * It is built with the tests. Alone, from the project's folder (port 8080 unless another is given):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ApiStubKt -Dexec.args=8080
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class StubUser(val id: Int, val token: String, val clientType: String, val follows: List<Int>, val bookmarks: MutableSet<Int>)

class StubCategory(
    val id: Int, val parentId: Int?, val name: String, val type: String,
    val minPrice: Double, val maxPrice: Double, val availableSizes: List<Int>,
)

class StubItem(
    val id: Int, val userId: Int, val description: String, val price: Double,
    val postCode: String, val sizeId: Int, val conditionId: Int, val categoryId: Int,
)

class StubData(
    val versions: MutableList<String>,
    var minSupportedVersion: String,
    val users: List<StubUser>,
    val sizes: List<JsonObject>,
    val categories: List<StubCategory>,
    val items: MutableList<StubItem>,
)

class ApiStub(private val dataFile: File = File("stubs/api-data.json")) {
    private val gson = Gson()
    private lateinit var server: HttpServer
    var data: StubData = load()
        private set

    /** The path and query of each request, oldest first. */
    val requests = CopyOnWriteArrayList<String>()
    val url get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/"

    private fun load() = gson.fromJson(dataFile.readText(), StubData::class.java)

    /** Back to the data file's state, as after a start. */
    fun reset() {
        data = load()
        requests.clear()
    }

    fun start(port: Int = 0): ApiStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(uri.toString())
        val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            .filterValues { it.isNotEmpty() }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, body) = synchronized(this) {
            val caller = data.users.firstOrNull { it.token == token }
            try {
                answer(exchange.requestMethod, uri.path.trim('/').split('/'), query, caller)
            } catch (e: NumberFormatException) {
                400 to null
            }
        }
        val bytes = body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(method: String, path: List<String>, query: Map<String, String>, caller: StubUser?): Pair<Int, Any?> {
        val get = method == "GET"
        return when {
            get && path == listOf("version") -> {
                val name = query["name"] ?: return 400 to null
                200 to mapOf(
                    "critical" to (compareVersions(name, data.minSupportedVersion) < 0),
                    "newer" to data.versions.any { compareVersions(it, name) > 0 },
                )
            }
            get && path == listOf("user") ->
                if (caller == null) 401 to null else 200 to mapOf("id" to caller.id, "clientType" to caller.clientType)
            get && path == listOf("categories") -> 200 to data.categories.filter { it.parentId == null }
            get && path == listOf("categories", "all") -> 200 to mapOf("categories" to data.categories, "sizes" to data.sizes)
            get && path == listOf("items", "new") ->
                200 to data.items.sortedByDescending { it.id }.take(NEW_ITEMS).map { show(it, caller) }
            get && path == listOf("items") -> 200 to page(query, caller)
            path.size == 3 && path[0] == "items" && path[2] == "bookmark" && method in listOf("POST", "DELETE") -> {
                val item = data.items.firstOrNull { it.id == path[1].toInt() }
                when {
                    caller == null -> 401 to null
                    item == null -> 404 to null
                    else -> {
                        if (method == "POST") caller.bookmarks.add(item.id) else caller.bookmarks.remove(item.id)
                        200 to show(item, caller)
                    }
                }
            }
            else -> 404 to null
        }
    }

    /** Category ids match the item's category at that level (any level given); the other filters all apply. */
    private fun page(query: Map<String, String>, caller: StubUser?): Map<String, Any> {
        val levels = listOf("categoryIds" to "category", "subCategoryIds" to "subCategory", "subSubCategoryIds" to "subSubCategory")
            .mapNotNull { (name, type) -> query[name]?.let { ids -> type to ids.split(',').map(String::toInt) } }
        val checks = listOfNotNull(
            levels.takeIf { it.isNotEmpty() }?.let { { item: StubItem ->
                val categories = generateSequence(category(item.categoryId)) { category(it.parentId) }
                levels.any { (type, ids) -> categories.any { it.type == type && it.id in ids } }
            } },
            query["description"]?.let { text -> { item: StubItem -> item.description.contains(text, ignoreCase = true) } },
            query["postCode"]?.let { code -> { item: StubItem -> item.postCode == code } },
            query["sizeId"]?.toInt()?.let { id -> { item: StubItem -> item.sizeId == id } },
            query["conditionId"]?.toInt()?.let { id -> { item: StubItem -> item.conditionId == id } },
            query["minPrice"]?.toDouble()?.let { min -> { item: StubItem -> item.price >= min } },
            query["maxPrice"]?.toDouble()?.let { max -> { item: StubItem -> item.price <= max } },
            query["justFollowedUser"]?.takeIf { it == "true" }?.let {
                { item: StubItem -> caller?.follows.orEmpty().contains(item.userId) }
            },
        )
        var matches = data.items.filter { item -> checks.all { it(item) } }
        query["sortBy"]?.let { field -> matches = matches.sortedBy { gson.toJsonTree(it).asJsonObject[field]?.asDouble } }
        if (query["sortDir"] == "desc") matches = matches.reversed()
        val page = query["page"]?.toInt() ?: 0
        val size = query["size"]?.toInt() ?: 10
        return mapOf(
            "content" to matches.drop(page * size).take(size).map { show(it, caller) },
            "pageIndex" to page,
            "numberOfPages" to (matches.size + size - 1) / size,
            "totalElements" to matches.size,
        )
    }

    private fun category(id: Int?) = data.categories.firstOrNull { it.id == id }

    private fun show(item: StubItem, caller: StubUser?) = gson.toJsonTree(item).asJsonObject.apply {
        addProperty("bookmarked", caller?.bookmarks?.contains(item.id) == true)
    }

    /** Number by number, so 1.0.10 is later than 1.0.6. */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map(String::toInt)
        val y = b.split('.').map(String::toInt)
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }
            .firstOrNull { it != 0 } ?: 0
    }

    companion object {
        const val NEW_ITEMS = 5
    }
}

fun main(args: Array<String>) {
    val stub = ApiStub().start(args.firstOrNull()?.toInt() ?: 8080)
    println("JNC World API stand-in at ${stub.url}")
}
