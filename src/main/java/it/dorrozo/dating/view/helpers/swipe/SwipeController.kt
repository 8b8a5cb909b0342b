/*
 * Drives a one-card-at-a-time deck over a PagedList: Deck holds the index, SwipeAdapter binds a
 * user to the SwipeView, and SwipeController turns drags or swipe calls into a fly-off animation.
 * A swipe sets swiped, which blocks touches and further swipes until the host calls reset to
 * advance or undoSwipe to restore the card. The listener hears onPreSwipe only for drags, and
 * onSwipeResult when the animation ends. A page-insert callback refills an empty deck once more
 * users arrive.
 */
package it.dorrozo.dating.view.helpers.swipe

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.core.view.isVisible
import androidx.paging.PagedList
import com.selneria.app.R
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.User
import it.dorrozo.dating.util.UpdateCallback
import it.dorrozo.dating.view.custom.SwipeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Told when a card is about to go ([onPreSwipe]) and when it has gone ([onSwipeResult]); yes = like. */
interface SwipeListener {
    fun onPreSwipe(yes: Boolean)
    fun onSwipeResult(yes: Boolean)
}

/** Told which card is shown ([onSwiped], at its deck position) or that none is left. */
interface SwipeCallbacks<T> {
    fun onSwiped(item: T, position: Int)
    fun onDeckEmpty()
}

/** The cards of the deck: the users of [data], shown on a SwipeView. */
class SwipeAdapter<T : User>(val data: PagedList<T>, private val imageLoader: ImageLoader, val callbacks: SwipeCallbacks<T>) {
    fun bind(view: SwipeView, item: T) {
        // The round placeholder is requested for the image while picFullSize loads.
        imageLoader.load(item.picFullSize, view.getImageView()) { placeholder(R.drawable.image_placeholder_round) }
        view.getUsernameAgeView().apply {
            setUsername(item.username)
            setAge(item.age)
            setOnline(item.isOnline)
        }
    }
}

/** The position in the deck. */
class Deck<T>(private val data: PagedList<T>) {
    /**
     * Ranges over 0..data.size, where data.size means past the last card.
     */
    var index = 0
        private set

    /** The cards left, the current one included. */
    fun getCount() = (data.size - index).coerceAtLeast(0)

    fun select(index: Int) {
        // Clamped so size itself stays valid and makes current() null, while negative values
        // become 0.
        this.index = index.coerceIn(0, data.size)
    }

    fun current(): T? = data.getOrNull(index)

    internal fun next() = select(index + 1)
}

/**
 * The match deck: [dragView] shows the current card; dragged or [swipe]d off to the right it is a
 * like ([okView] shows), to the left a pass ([noView]). After a swipe the card stays off until
 * [reset] (the swipe is taken: the next card comes) or [undoSwipe] (the card comes back, still
 * current). New pages of the list fill an empty deck.
 */
@SuppressLint("ClickableViewAccessibility")
class SwipeController<T : User>(
    private val scope: CoroutineScope,
    private val dragView: View,
    private val okView: View,
    private val noView: View,
    private val listener: SwipeListener,
    private val adapter: SwipeAdapter<T>
) {
    private val deck = Deck(adapter.data)
    /**
     * True from a swipe until reset or undoSwipe; while it is set, touches are refused and swipe
     * returns at once.
     */
    private var swiped = false
    private var downX = 0f
    private val pageCallback = object : UpdateCallback() {
        override fun onInserted(position: Int, count: Int) {
            // Refills only a hidden card that isn't mid-swipe, which is the state after
            // onDeckEmpty; the reset is launched in scope rather than run inside the PagedList
            // callback.
            if (!dragView.isVisible && !swiped) scope.launch { reset() }
        }
    }

    init {
        // PagedList keeps only a weak reference to the callback, so the pageCallback field is what
        // keeps it alive as long as this controller.
        adapter.data.addWeakCallback(null, pageCallback)
        dragView.setOnTouchListener { view, event -> onTouch(view, event) }
    }

    fun deck(): Deck<T> = deck

    /** Swipes the current card off: [direction] 1 like, -1 pass. */
    fun swipe(direction: Int) {
        // With no current card, or with a swipe already running, the call is ignored.
        if (swiped || deck.current() == null) return
        swiped = true
        (if (direction > 0) okView else noView).isVisible = true
        // Any positive direction counts as a like. The card flies 1.5 widths to the side and tilts
        // 20 degrees: a 400 px card with direction -1 ends at -600 px and -20 degrees after 250
        // ms, and only then is onSwipeResult called.
        dragView.animate().translationX(direction * dragView.width * 1.5f).rotation(direction * 20f)
            .setDuration(ANIMATION_MS).withEndAction { listener.onSwipeResult(direction > 0) }.start()
    }

    /** Ends a swipe by taking it, then shows the current card (or tells the deck is empty). */
    fun reset() {
        // Advances only when a swipe is pending, so calling reset at start or after an undo shows
        // the same card again without skipping.
        if (swiped) deck.next()
        swiped = false
        center()
        val item = deck.current()
        dragView.isVisible = item != null
        if (item == null) {
            adapter.callbacks.onDeckEmpty()
        } else {
            // Reports the index in view so the PagedList can load pages around it.
            adapter.data.loadAround(deck.index)
            // dragView must be a SwipeView here, or the cast throws.
            adapter.bind(dragView as SwipeView, item)
            adapter.callbacks.onSwiped(item, deck.index)
        }
    }

    /** Ends a swipe by bringing the card back: it is still the current one. */
    fun undoSwipe() {
        swiped = false
        center()
    }

    private fun center() {
        // Cancelling stops a running fly-off, and its end action, which would call onSwipeResult,
        // then does not run.
        dragView.animate().cancel()
        dragView.translationX = 0f
        dragView.rotation = 0f
        okView.isVisible = false
        noView.isVisible = false
    }

    private fun onTouch(view: View, event: MotionEvent): Boolean {
        // Returning false during a swipe leaves the touch unconsumed.
        if (swiped) return false
        // dx is computed before DOWN sets downX, so its value on DOWN is unused.
        val dx = event.rawX - downX
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.rawX
            MotionEvent.ACTION_MOVE -> {
                view.translationX = dx
                // Rotation grows with the drag, so half a width gives 10 degrees; coerceAtLeast(1)
                // avoids dividing by zero before layout.
                view.rotation = dx / view.width.coerceAtLeast(1) * 20f
                okView.isVisible = dx > 0
                noView.isVisible = dx < 0
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (abs(dx) > view.width / 3 && event.actionMasked == MotionEvent.ACTION_UP) {
                    val direction = if (dx > 0) 1 else -1
                    listener.onPreSwipe(direction > 0)
                    swipe(direction)
                } else {
                    center()
                }
        }
        return true
    }

    private companion object {
        const val ANIMATION_MS = 250L
    }
}
