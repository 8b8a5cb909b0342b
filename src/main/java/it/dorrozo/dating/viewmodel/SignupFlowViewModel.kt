/*
 * Holds the signup answers that every step of the signup flow reads and writes, checks them
 * locally or on the server, and finally registers the account. A failing check reports its error
 * through errors and returns false, so the step can decide whether to move on. saveTo and loadFrom
 * copy all answers into a Bundle and back. register sends either the e-mail request or the
 * Facebook request, then starts the session and records the signup method and the social picture
 * in the key-value store.
 */
package it.dorrozo.dating.viewmodel

import android.os.Bundle
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.FbSignupRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.SignupRequest
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiResult
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.ErrorMapper
import it.dorrozo.dating.net.FbSignupData
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.storage.KeyValueStore
import it.dorrozo.dating.view.AuthError
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The answers of the signup steps (shared by every step of the signup graph), their checks, and
 * the registration that ends the flow. Steps are numbered 1 to [maxSteps].
 */
class SignupFlowViewModel(
    private val api: ApiService,
    private val sessionManager: SessionManager,
    private val store: KeyValueStore
) : ViewModel() {

    /** The step the flow was asked to start at (0: the first). */
    var stepIndex = 0
    /**
     * Null until chosen. Only 1 and 2 pass isGenderValid, and the same holds for lookingFor.
     */
    var gender: Int? = null
    var lookingFor: Int? = null
    var username: String? = null
    var birthday = ""
    var city: City? = null
    private var email = ""
    private var password = ""
    private var facebook: FbSignupData? = null
    /**
     * Set once register succeeds. It makes later register calls return true without a new request,
     * and it is kept through saveTo and loadFrom.
     */
    private var registered = false

    private val _errors = MutableLiveData<AuthError?>()

    /** Each error is handed to the observers present when it happens, then cleared. */
    val errors: LiveData<AuthError?> = _errors

    val maxSteps = 7

    /**
     * A stepIndex outside 1..maxSteps, including the default 0, falls back to the caller's 0-based
     * index plus one. For example, defaultIndex 2 gives step 3, while a stepIndex of 4 gives 4
     * whatever the default.
     */
    fun getStepNumber(defaultIndex: Int): Int = if (stepIndex in 1..maxSteps) stepIndex else defaultIndex + 1

    fun next(stepIndex: Int) = stepIndex + 1

    /**
     * Progress counts the steps before this one: step 1 gives 0, step 7 gives 6.
     */
    fun calculateProgress(stepIndex: Int) = stepIndex - 1

    fun gender() = gender

    fun isGenderValid() = gender == 1 || gender == 2

    fun isLookingForValid() = lookingFor == 1 || lookingFor == 2

    /** Asks the server whether [username] is free and allowed; its refusal goes to [errors]. */
    suspend fun isUsernameValid(): Boolean = check(apiCall(api) { checkUsername(username.orEmpty()) })

    /** The birthday must be a date of someone 18 to 99 years old. */
    fun validateBirthday(): Boolean {
        // Strict yyyy-MM-dd parsing. A malformed or impossible date, such as the 29th of February
        // in a non-leap year, gives null and fails the check.
        val date = runCatching { DATE.parse(birthday) }.getOrNull()
        val age = date?.let {
            val born = Calendar.getInstance().apply { time = it }
            val now = Calendar.getInstance()
            // The difference in years, less one if this year's birthday has not come yet by day of
            // year. For example, born on day 161 of a year 18 years ago and checked on day 160
            // gives 18 - 1 = 17.
            now.get(Calendar.YEAR) - born.get(Calendar.YEAR) -
                if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) 1 else 0
        }
        // Ages 18 to 99 inclusive pass. Any failure, including an unparsable date, emits
        // INVALID_BIRTHDAY.
        return (age != null && age in 18..99).also { if (!it) emit(AuthError.INVALID_BIRTHDAY) }
    }

    fun setEmail(email: String) {
        // Trimmed so surrounding spaces neither fail the e-mail pattern nor reach the server.
        this.email = email.trim()
    }

    fun setPassword(password: String) {
        this.password = password
    }

    fun email() = email

    fun password() = password

    /** Local checks of e-mail and password (a Facebook signup has no password). */
    fun canSubmit(): Boolean = when {
        // The e-mail is checked first, so a bad e-mail with a bad password reports only
        // INVALID_EMAIL.
        !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> false.also { emit(AuthError.INVALID_EMAIL) }
        // Fewer than MIN_PASSWORD characters fails, e.g. 5 against 6. A Facebook signup skips this
        // check.
        facebook == null && password.length < MIN_PASSWORD -> false.also { emit(AuthError.INVALID_PASSWORD) }
        else -> true
    }

    /** Asks the server whether the e-mail address can be used. */
    suspend fun submit(): Boolean = check(apiCall(api) { checkEmail(email) })

    fun isRegistered() = registered

    /** Creates the account and starts its session, as a login would (once; later calls are no-ops). */
    suspend fun register(androidId: String): Boolean {
        // A repeat call, for example after loadFrom restored registered, ends here as a success.
        if (registered) return true
        // The stored referrer, if any, goes with the request.
        val referrer = store.get<String>("referrer")
        val lang = Locale.getDefault().language
        val fb = facebook
        val result = if (fb == null) {
            apiCall(api) {
                // Missing answers go as an empty username and 0 for gender, city and looking-for.
                register(SignupRequest(username.orEmpty(), password, email, gender ?: 0, city?.id ?: 0, birthday,
                    lookingFor ?: 0, false, false, referrer, lang, androidId))
            }
        } else {
            apiCall(api) {
                registerWithFacebook(FbSignupRequest(username.orEmpty(), fb.data.facebookId, email, gender ?: 0,
                    city?.id ?: 0, birthday, lookingFor ?: 0, false, fb.emailVerified, referrer, lang, androidId))
            }
        }
        // check has already emitted the refusal. Nothing is stored and registered stays false, so
        // a later call tries again.
        if (!check(result)) return false
        // The cast holds because check returns true only for ApiSuccess.
        startSession((result as ApiSuccess<LoginResponse>).data)
        store.put("signup_method", if (fb == null) "email" else "facebook")
        // Empty for a signup without a social picture, so an earlier signup's picture is not offered.
        store.put(SOCIAL_PICTURE, fb?.data?.picture.orEmpty())
        // Set only after the session has started and the store has been written.
        registered = true
        return true
    }

    /** The answers Facebook already gave (from the Facebook path into signup). */
    fun setFacebookData(data: FbSignupData?) {
        // Null data leaves the earlier answers and the Facebook data untouched.
        facebook = data ?: return
        gender = data.data.gender
        // Takes the string form of the Facebook birthday, or empty when there is none.
        // validateBirthday later requires yyyy-MM-dd.
        birthday = data.data.birthday?.toString().orEmpty()
        city = data.data.city
        email = data.data.email.orEmpty()
    }

    /**
     * gender and lookingFor are written only when set, so loadFrom can tell null apart from a
     * stored value.
     */
    fun saveTo(bundle: Bundle) {
        bundle.putInt(KEY_STEP, stepIndex)
        gender?.let { bundle.putInt(KEY_GENDER, it) }
        lookingFor?.let { bundle.putInt(KEY_LOOKING_FOR, it) }
        bundle.putString(KEY_USERNAME, username)
        bundle.putString(KEY_BIRTHDAY, birthday)
        bundle.putParcelable(KEY_CITY, city)
        bundle.putString(KEY_EMAIL, email)
        bundle.putString(KEY_PASSWORD, password)
        bundle.putParcelable(KEY_FACEBOOK, facebook)
        bundle.putBoolean(KEY_REGISTERED, registered)
    }

    fun loadFrom(bundle: Bundle) {
        // A missing key reads as 0, which getStepNumber treats as no requested step.
        stepIndex = bundle.getInt(KEY_STEP)
        // getInt gives 0 for a missing key, so containsKey decides between the stored value and
        // null.
        gender = bundle.getInt(KEY_GENDER).takeIf { bundle.containsKey(KEY_GENDER) }
        lookingFor = bundle.getInt(KEY_LOOKING_FOR).takeIf { bundle.containsKey(KEY_LOOKING_FOR) }
        username = bundle.getString(KEY_USERNAME)
        birthday = bundle.getString(KEY_BIRTHDAY).orEmpty()
        city = bundle.getParcelable(KEY_CITY)
        email = bundle.getString(KEY_EMAIL).orEmpty()
        password = bundle.getString(KEY_PASSWORD).orEmpty()
        facebook = bundle.getParcelable(KEY_FACEBOOK)
        registered = bundle.getBoolean(KEY_REGISTERED)
    }

    /**
     * The session starts from the login response. A follow-up verification then replaces the
     * session user with the one the server returns; if it fails, the session stays as the login
     * left it.
     */
    private suspend fun startSession(login: LoginResponse) {
        sessionManager.startSession(login)
        (apiCall(api) { verifySession() } as? ApiSuccess)?.data?.user?.let(sessionManager::setUser)
    }

    /** True for a success; a refusal's error (or UNKNOWN) goes to [errors]. */
    private fun check(result: ApiResult<*>): Boolean = when (result) {
        is ApiSuccess -> true
        is ApiError -> false.also { emit(AuthError.fromCode(ErrorMapper.errorCodeOf(result.exception))) }
    }

    /**
     * Sets the error, then null right away. Observers present at that moment get the error, while
     * one that starts observing later sees only null, so an old error is not shown again.
     */
    private fun emit(error: AuthError) {
        _errors.value = error
        _errors.value = null
    }

    companion object {
        /**
         * The store key of the social picture URL; an empty value means there is none.
         */
        const val SOCIAL_PICTURE = "social_picture_url"
        private const val MIN_PASSWORD = 6
        /**
         * One shared formatter with lenient parsing off, so an out-of-range day is refused instead
         * of rolling into the next month.
         */
        private val DATE = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        private const val KEY_STEP = "signup_step"
        private const val KEY_GENDER = "signup_gender"
        private const val KEY_LOOKING_FOR = "signup_looking_for"
        private const val KEY_USERNAME = "signup_username"
        private const val KEY_BIRTHDAY = "signup_birthday"
        private const val KEY_CITY = "signup_city"
        private const val KEY_EMAIL = "signup_email"
        private const val KEY_PASSWORD = "signup_password"
        private const val KEY_FACEBOOK = "signup_facebook"
        private const val KEY_REGISTERED = "signup_registered"
    }
}
