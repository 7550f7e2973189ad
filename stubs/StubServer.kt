// Stand-in for the schedule server: serves every path of ApiService from in-memory state, for tests
// (in-process on a free port) and for running alone (main, port from the first argument).
package stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.Executors
import ru.pritemex.schedule.data.model.ApiError

class StubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor = Executors.newFixedThreadPool(4)
    private val state = StubState()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): StubServer {
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            var code = 200
            val result = try {
                val body = ex.requestBody.readBytes()
                synchronized(state) { route(ex, body) }
            } catch (e: HttpError) {
                code = e.code
                ApiError(e.detail)
            } catch (e: Exception) {
                code = 500
                ApiError(e.toString())
            }
            val raw = result as? Raw ?: Raw(moshi.adapter(Any::class.java).toJson(result).toByteArray(), "application/json; charset=utf-8")
            ex.responseHeaders["Content-Type"] = raw.type
            ex.sendResponseHeaders(code, raw.bytes.size.toLong())
            ex.responseBody.write(raw.bytes)
        } finally {
            ex.close()
        }
    }

    private inline fun <reified T> read(body: ByteArray): T =
        try {
            moshi.adapter(T::class.java).fromJson(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            null
        } ?: bad("Некорректное тело запроса")

    private fun readMap(body: ByteArray): Map<String, Any?> =
        try {
            moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
                .fromJson(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            null
        } ?: bad("Некорректное тело запроса")

    private fun route(ex: HttpExchange, body: ByteArray): Any {
        val s = state
        val path = ex.requestURI.path.trim('/')
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        // Numeric path segments are ids: "PATCH tickets/5" is routed as "PATCH tickets/{id}".
        val segments = path.split("/")
        val id = segments.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        val route = ex.requestMethod + " " + segments.joinToString("/") { if (it.toIntOrNull() != null) "{id}" else it }
        fun upload(): Map<String, FilePart> = multipart(ex.requestHeaders.getFirst("Content-Type"), body)
        fun file(): FilePart = upload()["file"] ?: bad("Не передан файл")
        fun text(): String = String(file().bytes, Charsets.UTF_8)
        fun number(key: String): Int? = query[key]?.let { it.toIntOrNull() ?: bad("Некорректный параметр $key: $it") }
        val tomorrow = LocalDate.now().plusDays(1)

        when (route) {
            "POST auth/login" -> return s.login(read(body))
            "GET static/logo.png" -> return s.logoFile()
        }
        val me = s.auth(ex.requestHeaders.getFirst("Authorization"))
        val allowed = when {
            path.startsWith("admin/") -> me.role == "admin"
            path.startsWith("dispatcher/") -> me.role in setOf("dispatcher", "admin")
            route == "GET tickets/inbox" || route == "PATCH tickets/{id}" -> me.role in setOf("it_support", "facility_support", "admin")
            else -> true
        }
        if (!allowed) throw HttpError(403, "Недостаточно прав")

        return when (route) {
            "GET auth/me" -> s.userOut(me)
            "POST devices/fcm-token" -> s.registerFcm(me, read(body))
            "GET notifications/mine" -> s.notificationsFor(me, number("limit") ?: 20)
            "GET schedule/today" -> s.today(me, parseDate(query["date"], LocalDate.now()))
            "GET schedule/view" -> s.view(me, parseDate(query["date"], LocalDate.now()), number("group_id"), number("teacher_id"))
            "GET schedule/substitutions" -> s.substitutionsOn(parseDate(query["date"], LocalDate.now()))
            "GET schedule/lookup" -> s.lookup(query["q"].orEmpty())
            "GET schedule/practice" -> s.practiceDigest(me, parseDate(query["date"], LocalDate.now()))
            "GET schedule/supervised" -> s.supervised(me)
            "GET tickets/inbox" -> s.inbox(me)
            "POST tickets" -> s.createTicket(me, read(body))
            "PATCH tickets/{id}" -> s.updateTicket(id, read(body))
            "POST admin/schedule/import" -> s.importSchedule(text())
            "POST admin/users/import" -> s.importUsers(text())
            "GET admin/brand" -> s.brand()
            "POST admin/brand/logo" -> s.uploadLogo(file())
            "GET admin/groups" -> s.groups.map(s::groupOut)
            "POST admin/groups" -> s.createGroup(read(body))
            "PATCH admin/groups/{id}/class-teacher" -> s.setClassTeacher(id, read(body))
            "PATCH admin/groups/{id}/portal" -> s.setPortal(id, read(body))
            "GET admin/teachers" -> s.teachers.map(s::teacherOut)
            "POST admin/teachers" -> s.createTeacher(read(body))
            "GET admin/users" -> s.users.map(s::userOut)
            "POST admin/users" -> s.createUser(read(body))
            "PATCH admin/users/{id}" -> s.updateUser(me, id, readMap(body))
            "DELETE admin/users/{id}" -> s.deleteUser(me, id)
            "GET admin/practice" -> s.listPractice()
            "POST admin/practice" -> s.createPractice(read(body))
            "DELETE admin/practice/{id}" -> s.deletePractice(id)
            "POST dispatcher/substitutions/preview", "POST dispatcher/substitutions/import" -> {
                val parts = upload()
                val docx = parts["file"]?.bytes ?: bad("Не передан файл")
                val date = parseDate(parts["target_date"]?.bytes?.toString(Charsets.UTF_8), tomorrow)
                if (route.endsWith("preview")) s.previewSubstitutions(docx, date) else s.importSubstitutions(docx, date)
            }
            "GET dispatcher/substitutions" -> s.substitutionsOn(parseDate(query["day"], tomorrow))
            "GET admin/stats/connections" -> s.stats()
            "POST admin/broadcast" -> s.broadcast(read(body))
            else -> notFound("Не найдено: $path")
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
