/*
 * Extension helpers for Android views, snackbars, Spinner callbacks, date formatting and LiveData
 * that carries Resource values. The three snackbar builders all go through showSnackbar. It
 * applies the app colours, then runs a configure hook, then shows the snackbar. The indefinite and
 * error variants pass their own hook, and that hook runs the caller's configure first.
 * loadFromServer marks a MutableLiveData as loading and runs the request through apiCall. It then
 * writes the mapped result back through setValueFromCallResult and returns the same ApiResult.
 */
package it.dorrozo.dating.util

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.selneria.app.R
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiResult
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.view.custom.ToolbarScrollListener
import it.dorrozo.dating.viewmodel.Resource
import org.jetbrains.anko.dip
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The non-null cast throws if getSystemService returns null, so callers never see a null manager.
 */
val Context.inputMethodService: InputMethodManager
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Activity.hideSoftKeyboard() {
    // The token comes from whichever view currently has focus in this activity, so the keyboard is
    // hidden for that window.
    inputMethodService.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
}

fun Activity.showSoftKeyboard(view: View) {
    inputMethodService.showSoftInput(view, 0)
}

/**
 * Show a snackbar in the app style (if not overridden by #configure).
 *
 * @param root The root view.
 * @param msg The message to be shown.
 * @param duration The duration.
 * @param configure An handler that is called to further customize the snackbar.
 * @return The snackbar that has been shown.
 */
fun showSnackbar(
    root: ViewGroup,
    msg: CharSequence,
    duration: Int = Snackbar.LENGTH_SHORT,
    configure: ((Snackbar) -> Unit)? = null
): Snackbar {
    // The app colours are applied before configure runs, so a caller's hook can still override the
    // tint or the action colour.
    val snackbar = Snackbar.make(root, msg, duration)
    snackbar.view.backgroundTintList =
        ColorStateList.valueOf(ContextCompat.getColor(snackbar.context, R.color.primary_light))
    snackbar.setActionTextColor(ContextCompat.getColor(snackbar.context, R.color.secondary_light))

    configure?.let { it(snackbar) }

    snackbar.show()
    return snackbar
}

/**
 * This is null when no layout manager is set or when it is of another type.
 */
val RecyclerView.linearLayoutManager: LinearLayoutManager?
    get() = layoutManager as? LinearLayoutManager

/**
 * This utility function scroll the app bar as the nested scroll view is scrolled.
 */
fun NestedScrollView.linkToToolbar(toolbar: View) {
    setOnScrollChangeListener(ToolbarScrollListener(toolbar))
}

/**
 * Show a [snackbar][Snackbar] that is not destroyed until #lifecycle is onStop().
 */
fun showIndefiniteSnackbar(
    root: ViewGroup,
    msg: CharSequence,
    lifecycle: Lifecycle?,
    configure: ((Snackbar) -> Unit)?
) = showSnackbar(root, msg, Snackbar.LENGTH_INDEFINITE) { snackbar ->

    configure?.let { it(snackbar) }

    // The observer is registered inside the configure hook, so it already exists before show().
    // With a null lifecycle the snackbar stays up until something else dismisses it.
    lifecycle?.let {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_STOP) {
                    snackbar.dismiss()
                    // The observer removes itself on the first ON_STOP, so it dismisses the
                    // snackbar only once and does not stay attached to the lifecycle.
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }
}

/**
 * Show a snackbar with error style.
 */
fun showErrorSnackbar(
    root: ViewGroup,
    msg: CharSequence,
    duration: Int = Snackbar.LENGTH_SHORT,
    configure: ((Snackbar) -> Unit)? = null
) = showSnackbar(root, msg, duration) { snackbar ->

    configure?.let { it(snackbar) }

    // This runs after the caller's configure and after the app style, so the error tint and the
    // white action text always win over both.
    snackbar.view.backgroundTintList = ColorStateList.valueOf(
        ContextCompat.getColor(
            snackbar.context,
            R.color.design_default_color_error
        )
    )
    snackbar.setActionTextColor(ContextCompat.getColor(snackbar.context, android.R.color.white))
}

fun Spinner.setOnItemSelectedListener(listener: (AdapterView<*>, View, Int, Long) -> Unit) {
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            listener(parent, view, position, id)
        }

        // Clearing the selection is ignored, and only real selections reach the lambda.
        override fun onNothingSelected(parent: AdapterView<*>) {}
    }
}

fun <T> createArrayAdapter(context: Context, items: List<T>): ArrayAdapter<T> =
    ArrayAdapter(context, R.layout.dropdown_item_default, items)

fun TextView.setDrawablesRelative(
    drawablePadding: Int = 0,
    startOfTheText: Drawable? = null,
    topOfTheText: Drawable? = null,
    endOfTheText: Drawable? = null,
    bottomOfTheText: Drawable? = null
) {
    setCompoundDrawablesRelativeWithIntrinsicBounds(
        startOfTheText,
        topOfTheText,
        endOfTheText,
        bottomOfTheText
    )
    // The padding is given in dp and converted to pixels, for example 8 on a density of 2.0 gives
    // 16 px.
    compoundDrawablePadding = context.dip(drawablePadding)
}

fun <T> MutableLiveData<Resource<T>>.setValueFromCallResult(callResult: ApiResult<T>) {
    // Success is wrapped with its data and error with its exception. The when covers just these
    // two result types.
    value = when (callResult) {
        is ApiSuccess -> Resource.success(callResult.data)
        is ApiError -> Resource.error(callResult.exception)
    }
}

/**
 * The order matters because observers first see loading and then success or error. Setting the
 * value directly needs the main thread, so call this from a main-thread coroutine.
 */
suspend fun <R> loadFromServer(
    liveData: MutableLiveData<Resource<R>>,
    service: ApiService,
    block: suspend (ApiService) -> Response<R>
): ApiResult<R> {
    // Start loading data.
    liveData.value = Resource.loading()

    // Load from server.
    return apiCall(service) { block(this) }.also {
        // The same ApiResult is stored in liveData and returned, so callers can branch on it as
        // well.
        liveData.setValueFromCallResult(it)
    }
}

/**
 * Locale.US keeps the digits and separators independent of the device locale. The pattern gives a
 * four-digit year, month, day, an underscore and then 24-hour time.
 */
private val timestampFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

fun Date.toTimestamp(): String = timestampFormat.format(this)

private val dateStringFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

fun Calendar.toDateString(): String = dateStringFormat.format(this.time)

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attach: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attach)
}

/**
 * Use this LiveData extension to map the Resource object content through the passed transformer
 */
fun <T, R> LiveData<Resource<T>>.transformToListLiveData(transformation: (T) -> List<R>): LiveData<Resource<List<R>>> =
    Transformations.map(this) { resource: Resource<T>? ->
        when {
            // A null resource maps to null. Only a success resource is transformed, while loading
            // and error resources pass through unchanged under the list type.
            resource == null -> null
            resource.isSuccess() -> Resource.success(transformation(resource.data))
            else -> resource as Resource<List<R>>
        }
    }

fun Context.sp(sp: Float): Float {
    // For example, 14 sp with a scaledDensity of 2.0 gives 28.0 px. This reflects the user's font
    // scale, not only the screen density.
    return sp * resources.displayMetrics.scaledDensity
}

var View.controlLevel: Int
    get() {
        // This reads 0 when the view has no background drawable, and the setter does nothing in
        // that case.
        return background?.level ?: 0
    }
    set(level) {
        background?.level = level
    }
