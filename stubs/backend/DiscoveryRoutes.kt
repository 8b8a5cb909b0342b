// Stand-in backend: user search for the radar and the match deck, likes with a daily limit for
// non-premium users and matches, and the places (countries, states, cities) of the city selector.
package backend

import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.Country
import it.dorrozo.dating.model.NotificationMapper
import it.dorrozo.dating.model.State
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.UserSearchRequest
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Likes a non-premium user may give in 24 hours. */
const val DAILY_LIKE_LIMIT = 10
private const val DAY_MS = 24 * 60 * 60 * 1000L

val COUNTRIES = listOf(Country(1, "Italy"))
val STATES = listOf(State(1, 1, "Lombardia"), State(2, 1, "Lazio"), State(3, 1, "Umbria"))
val CITIES = listOf(
    Backend.DEFAULT_CITY, City(2, 1, 1, "Bergamo", 45.6983, 9.6773), City(3, 2, 1, "Roma", 41.9028, 12.4964),
    City(4, 3, 1, "Terni", 42.5636, 12.6427), City(5, 3, 1, "Perugia", 43.1107, 12.3908)
)

fun city(name: String) = CITIES.first { it.name == name }

/** Great-circle distance in km. */
fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 6371 * asin(sqrt(a))
}

internal fun Backend.discoveryRoutes() {
    // type 0 radar: everyone in range; 1 match deck: only users not yet liked or passed.
    route("POST", "users/search") { call ->
        call.signedIn { me ->
            val request = call.json(UserSearchRequest::class.java)
            val filters = request.filters
            ok(accounts.asSequence()
                .filter { it !== me && it.profileComplete && it.id !in request.previousIds }
                .filter { it.id !in me.blocked && me.id !in it.blocked }
                .filter { filters.searchGender == 3 || it.gender == filters.searchGender }
                .filter { it.age >= filters.fromAge && (filters.toAge >= 100 || it.age <= filters.toAge) }
                .filter { request.type == 0 || (it.id !in me.liked && it.id !in me.passed) }
                .map { it to distanceKm(filters.lat, filters.lon, it.city.lat, it.city.lon) }
                .filter { it.second <= filters.distance }
                .sortedBy { it.second }
                .take(request.limit)
                .map { (other, km) -> userFor(me, other, km) }
                .toList())
        }
    }
    route("POST", "users/{}/interest") { call ->
        call.signedIn { me ->
            val other = other(call) ?: return@signedIn error(404)
            val now = System.currentTimeMillis()
            when {
                call.query("value") != "1" -> ok(ActionSuccess()).also { me.passed += other.id }
                !NotificationMapper.isSubscribed(sessionUser(me)) && me.liked.values.count { now - it < DAY_MS } >= DAILY_LIKE_LIMIT ->
                    ok(ActionSuccess(limitReached = true))
                else -> {
                    me.liked[other.id] = now
                    me.passed -= other.id
                    val match = me.id in other.liked
                    addNotification(other, me, if (match) "matches" else "encounters")
                    if (match) addNotification(me, other, "matches")
                    ok(ActionSuccess(match = match))
                }
            }
        }
    }
    route("GET", "countries") { ok(COUNTRIES) }
    route("GET", "countries/{}/states") { call -> ok(STATES.filter { it.countryId.toString() == call.pathParams[0] }) }
    route("GET", "states/{}/cities") { call -> ok(CITIES.filter { it.stateId.toString() == call.pathParams[0] }) }
}

/** [other] as [me] sees them: liked by me, a match if they like me, blocked if either blocked the other. */
fun userFor(me: Backend.Account, other: Backend.Account, km: Double) = User(
    other.id, other.username, other.age, other.gender, km, other.photo.original, other.photo.thumb, other.online,
    other.id in me.liked, me.id in other.liked, other.id in me.blocked || me.id in other.blocked, other.status > 0, other.status
)
