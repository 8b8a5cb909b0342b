// Stand-in for the app's backend (its real server is not available): a small working HTTP and
// WebSocket server on this machine, with in-memory state, that does the work of each endpoint the
// app calls. Tests and the launcher start it and point the app at it (selneria.api.url).
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.SessionUser
import it.dorrozo.dating.model.UserFilters
import it.dorrozo.dating.model.UserInfoValues
import it.dorrozo.dating.model.UserSettings
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class Backend {

    class Account(
        val id: Long,
        var username: String,
        var email: String,
        var password: String?,
        var facebookId: String? = null,
        var gender: Int = 1,
        var city: City = DEFAULT_CITY,
        var emailVerified: Boolean = true,
        var profileComplete: Boolean = true,
        var status: Int = 1,
        var credits: Int = 0,
        var subEnd: Long = 0,
        var photo: Photo = Photo(0, "", ""),
        /** The device of the last login. */
        var deviceId: String? = null,
        var birthday: LocalDate = LocalDate.now().minusYears(30),
        /** The signup's "looking for": 1 a woman, 2 a man; null: the other gender. */
        var lookingFor: Int? = null,
        var online: Boolean = false,
        /** Users this one likes, with the time of each like (ms); and those passed on. */
        val liked: MutableMap<Long, Long> = mutableMapOf(),
        val passed: MutableSet<Long> = mutableSetOf(),
        var settings: UserSettings = UserSettings(true, true, true, true, true, true),
        var info: UserInfoValues = UserInfoValues(),
        val publicPhotos: MutableList<Photo> = mutableListOf(),
        val privatePhotos: MutableList<Photo> = mutableListOf(),
        val favorites: MutableSet<Long> = mutableSetOf(),
        val blocked: MutableSet<Long> = mutableSetOf(),
    ) {
        /** The age, from the birthday. */
        var age: Int
            get() = Period.between(birthday, LocalDate.now()).years
            set(value) { birthday = LocalDate.now().minusYears(value.toLong()) }
    }

    /** One call: its request, the signed-in account if any, and its parameters. */
    class Call(val request: RecordedRequest, val account: Account?, val pathParams: List<String>) {
        val url: HttpUrl = request.requestUrl!!
        val body: String by lazy { request.body.readUtf8() }
        fun query(name: String): String? = url.queryParameter(name)
        fun <T> json(type: Class<T>): T = GSON.fromJson(body, type)
    }

    val server = MockWebServer()
    val accounts = mutableListOf<Account>()
    val tokens = mutableMapOf<String, Account>()
    /** Facebook accounts the sign-in stand-in may name: their token is the Facebook id. */
    val facebookProfiles = mutableMapOf<String, JsonObject>()
    val promos = mutableSetOf<String>()
    val confirmationCodes = mutableMapOf<String, Account>()
    /** Purchase tokens already granted, with the account; verification answers 503 while [purchasesDown] (a test's outage). */
    val grantedPurchases = mutableMapOf<String, Long>()
    var purchasesDown = false
    /** Private album access of (requester id, owner id): 1 requested, 2 granted, 3 denied, 7 album asked for. */
    val privateAccess = mutableMapOf<Pair<Long, Long>, Int>()
    /** Photo reports: (reporter id, photo id). */
    val photoReports = mutableListOf<Pair<Long, Long>>()
    val uploads = mutableListOf<Upload>()
    val notices = mutableListOf<Notice>()
    val chatStore = ChatStore()
    private val ids = AtomicLong(100)
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> MockResponse>>()

    init {
        accessRoutes()
        discoveryRoutes()
        menusRoutes()
        purchaseRoutes()
        profilesRoutes()
        signupRoutes()
        notifRoutes()
        chatRoutes()
        albumRoutes()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Backend) { handle(request) }
        }
    }

    fun start(): Backend = apply { server.start() }

    val baseUrl: String get() = server.url("/").toString()

    fun shutdown() = server.shutdown()

    fun nextId() = ids.incrementAndGet()

    /** Adds an endpoint; `{}` in [path] matches one path segment, handed on in [Call.pathParams]. */
    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        routes += Triple(method, Regex(path.replace("{}", "([^/]+)")), handler)
    }

    fun createAccount(username: String, email: String, password: String?, configure: Account.() -> Unit = {}): Account =
        Account(nextId(), username, email, password).apply(configure).also { accounts += it }

    /** A session token for [account], as a login would give. */
    fun tokenFor(account: Account): String = UUID.randomUUID().toString().also { tokens[it] = account }

    fun sessionUser(account: Account) = SessionUser(
        account.id, account.username, account.gender, account.city, account.photo, account.status,
        account.credits, account.photo.id != 0L, account.subEnd, null, System.currentTimeMillis() / 1000,
        // SearchGender: 1 men, 2 women; looking for a woman (1) searches women.
        UserFilters(account.city, 50, if ((account.lookingFor ?: account.gender) == 1) 2 else 1)
    )

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath().trimStart('/')
        val account = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
        for ((method, pattern, handler) in routes) {
            val match = pattern.matchEntire(path) ?: continue
            if (method != request.method) continue
            return handler(Call(request, account, match.groupValues.drop(1)))
        }
        return MockResponse().setResponseCode(404)
    }

    companion object {
        val GSON = Gson()
        val DEFAULT_CITY = City(1, 1, 1, "Milano", 45.4642, 9.19)

        fun ok(body: Any = JsonObject()) = MockResponse().setBody(GSON.toJson(body)).setHeader("Content-Type", "application/json")
        fun error(code: Int, message: String? = null) = MockResponse().setResponseCode(code)
            .setBody(GSON.toJson(mapOf("message" to message)))
        val unauthorized get() = error(401)

        /** Runs [handler] for a signed-in caller only. */
        fun Call.signedIn(handler: (Account) -> MockResponse) = account?.let(handler) ?: unauthorized
    }
}
