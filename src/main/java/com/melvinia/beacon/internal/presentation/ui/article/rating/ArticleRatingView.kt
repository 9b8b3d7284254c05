/*
 * Shows a rating bar with a positive and a negative button, each driving its own Lottie animation.
 * A touch listener per button decides between tap, long press and cancelled drag. A RatingAnimator
 * per animation turns those gestures into segment playback and reports back through callbacks. The
 * view wires those callbacks to scale the button images, to open the escalation sheet after the
 * negative animation completes, and to run a deferred dismissal. bindRating must run before an
 * animation can complete, and dismissPending with pendingDismissFinished is state shared by
 * dismissAfterAnimation, both animators and bindRating.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import app.attachment.LocalizedStrings
import app.escalation.EscalationBottomSheet
import app.textinput.animateView
import app.textinput.hide
import app.textinput.restoreAlpha
import app.textinput.scaleTo
import app.textinput.setClickHandler
import app.textinput.show
import app.textinput.showFeedback
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import org.koin.core.component.inject
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates

/**
 * The lint suppression covers the touch listeners set below, which consume every event;
 * RatingTouchListener calls performClick itself only for taps.
 */
@SuppressLint("ClickableViewAccessibility")
internal class ArticleRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinHolder {

    private val stringResolver: LocalizedStrings by inject()
    /**
     * Set only by bindRating; reading it earlier, as showEscalationDialog does, throws
     * IllegalStateException from the notNull delegate.
     */
    private var docsOnly by Delegates.notNull<Boolean>()

    /**
     * Read from integer resources on first use and then reused; the out delay and duration drive
     * animateOut, and the in delay drives showThanksFeedback.
     */
    private val thanksFeedbackAnimOutDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out)
            .toLong()
    }

    private val thanksFeedbackAnimOutDuration by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out)
            .toLong()
    }

    private val thanksFeedbackAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in)
            .toLong()
    }

    /**
     * Used as the full scale-back duration in onProgress; a reverse that starts at normalized
     * progress 0.5 gets half of it.
     */
    private val revertAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in)
            .toLong()
    }

    /**
     * Kept so resetViews can cancel the button scale animation started when a Lottie playback
     * reaches fraction 0.
     */
    private var positiveAnimator: ViewPropertyAnimator? = null

    private var negativeAnimator: ViewPropertyAnimator? = null

    private lateinit var clickHandlers: RatingViewClicks

    /**
     * Set by dismissAfterAnimation while an animation runs; the first animator completion callback
     * that sees it true clears it and dismisses, and bindRating also clears it.
     */
    private var dismissPending = false

    private var pendingDismissFinished: (() -> Unit)? = null

    init {
        inflate(context, R.layout.hs_beacon_view_article_rating_bar, this)
        val positiveRatingAnimator = RatingAnimator(findViewById(R.id.positiveLottieRatingAnimation)).apply {
            onFinished = {
                positiveAnimator = findViewById<ImageView>(R.id.btnPositiveRating)
                    .animateView(scale = true)
            }
            // Called once per reverse playback with progress divided by 0.4, so the button scales
            // back over a time proportional to how far the animation got.
            onProgress = { normalizedProgress ->
                findViewById<ImageView>(R.id.btnPositiveRating)
                    .scaleTo(duration = (revertAnimInDelay * normalizedProgress).toLong())
            }
            onReverseFinished = {
                if (dismissPending) {
                    dismissPending = false
                    animateOut(pendingDismissFinished)
                }
            }
        }

        val negativeRatingAnimator = RatingAnimator(findViewById(R.id.negativeLottieRatingAnimation)).apply {
            onFinished = {
                negativeAnimator = findViewById<ImageView>(R.id.btnNegativeRating)
                    .animateView(scale = true)
            }
            onProgress = { normalizedProgress ->
                findViewById<ImageView>(R.id.btnNegativeRating)
                    .scaleTo(duration = (revertAnimInDelay * normalizedProgress).toLong())
            }
            // Unlike the positive animator, completion here first opens the escalation sheet, then
            // runs any deferred dismissal.
            onReverseFinished = {
                showEscalationDialog()
                if (dismissPending) {
                    dismissPending = false
                    animateOut(pendingDismissFinished)
                }
            }
        }

        // Each button gets its own listener bound to its own animator, so the two buttons' gesture
        // states never mix.
        findViewById<ImageView>(R.id.btnPositiveRating)
            .setOnTouchListener(
                RatingTouchListener(positiveRatingAnimator)
            )

        findViewById<ImageView>(R.id.btnNegativeRating)
            .setOnTouchListener(
                RatingTouchListener(negativeRatingAnimator)
            )
    }

    /**
     * Plays a Lottie animation in segments: 0 to 0.4 as a lead-in, 0.4 to 0.55 as a looping
     * highlight while held, and forward to 1 or back to 0 on release or cancel, reporting phases
     * through the three callbacks.
     */
    class RatingAnimator(private val lottieView: LottieAnimationView) {

        var onFinished: () -> Unit = { }
        var onProgress: (normalizedProgress: Float) -> Unit = { }
        var onReverseFinished: () -> Unit = { }
        var touchHeld = false

        private var progressDispatched = false

        val progress: Float
            get() = this.lottieView.progress

        /**
         * Progress as a share of the lead-in segment; progress 0.2 gives 0.5, and values above 0.4
         * give more than 1.
         */
        val normalizedProgress: Float
            get() = progress / SPEED_RANGE.start

        val isReversing: Boolean
            get() = this.lottieView.speed < 0

        /**
         * Exact comparison with 1f; true only when a forward playback has reached the very end of
         * the animation.
         */
        val isCompleted: Boolean
            get() = !isReversing && this.lottieView.progress == 1f

        init {
            // Runs on every animation frame. Fraction 0 re-arms onProgress and calls onFinished;
            // fraction 1 calls onReverseFinished only when the animation has been played forward
            // to 1.
            this.lottieView.addAnimatorUpdateListener { animation ->
                val animProgress = round(progress * 100f) / 100f
                if (animation.animatedFraction == 0f) {
                    progressDispatched = false
                    onFinished()
                } else if (animation.animatedFraction == 1f) {
                    if (isCompleted) {
                        onReverseFinished()
                    }
                } else {
                    // While held, reaching the end of the lead-in switches to the looping
                    // highlight; once released, a reverse playback reports its starting progress
                    // once through onProgress.
                    if (touchHeld) {
                        if (animProgress == SPEED_RANGE.start) {
                            loopHighlight()
                        }
                    } else if (isReversing && !progressDispatched) {
                        progressDispatched = true
                        onProgress(normalizedProgress)
                    }
                }
            }
        }

        fun playFromStart() {
            lottieView.repeatCount = 0
            lottieView.speed = 1f
            this.lottieView.setMinAndMaxProgress(0f, SPEED_RANGE.start)
            this.lottieView.playAnimation()
        }

        /**
         * repeatCount -1 is ValueAnimator.INFINITE, so this check also keeps repeated frames at
         * 0.4 from restarting a loop already running; REVERSE mode bounces between 0.4 and 0.55.
         */
        fun loopHighlight() {
            if (touchHeld && lottieView.repeatCount != -1) {
                this.lottieView.repeatMode = ValueAnimator.REVERSE
                this.lottieView.repeatCount = -1
                lottieView.speed = 1f
                this.lottieView.setMinAndMaxProgress(SPEED_RANGE.start, SPEED_RANGE.endInclusive)
                this.lottieView.playAnimation()
            }
        }

        /**
         * Plays backward from the current progress to 0, so the reversal starts exactly where the
         * user let go.
         */
        fun playReverse() {
            lottieView.repeatCount = 0
            lottieView.speed = -1f
            val start = 0f
            this.lottieView.setMinAndMaxProgress(start, this.progress)
            this.lottieView.playAnimation()
        }

        /**
         * Completes the animation from wherever it stands, which fires onReverseFinished through
         * the update listener once progress reaches 1.
         */
        fun playForward() {
            lottieView.repeatCount = 0
            lottieView.speed = 1f
            val start = this.lottieView.progress
            this.lottieView.setMinAndMaxProgress(start, 1f)
            this.lottieView.playAnimation()
        }

        private companion object {
            val SPEED_RANGE = 0.4f.rangeTo(0.55f)
        }
    }

    /**
     * Turns raw touches into gestures: a press held 400 ms starts the lead-in, a release with the
     * tap still pending plays forward and clicks, and a drag of 100 px or a cancel reverses any
     * started long press.
     */
    class RatingTouchListener(private val animation: RatingAnimator) : View.OnTouchListener {

        /**
         * Mirrored into the animator so its update listener knows whether to enter or keep the
         * highlight loop.
         */
        private var pressed = false
            set(value) {
                field = value
                animation.touchHeld = value
            }
        private var tapPending = false
        private var longPressActive = false
        private var downX = 0f
        private var downY = 0f

        /**
         * Holds only the pending long-press callback, which is why clearing all its callbacks on
         * each down is enough.
         */
        private val handler = Handler()

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    pressed = true
                    tapPending = true
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(
                        {
                            // Any earlier posted callback is removed above. This check is what stops
                            // a released or cancelled press from starting the long-press animation.
                            if (pressed) {
                                longPressActive = true
                                animation.playFromStart()
                            }
                        },
                        400L
                    )
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(event.x - downX)
                    val deltaY = abs(event.y - downY)

                    // If user drags too far, then cancel touch
                    if (deltaX >= 100 || deltaY >= 100) {
                        // Measured from the down point in view coordinates; 100 px on either axis
                        // ends the press, so a later UP neither plays forward nor clicks.
                        cancelPress()
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // If this was a clean tap, then play from current place to end
                    pressed = false
                    longPressActive = false
                    // tapPending survives a long press, so releasing after a held press also
                    // completes the animation and clicks; only a drag or cancel clears it.
                    if (tapPending) {
                        animation.playForward()
                        // Since every event is consumed, this is the only route to the button's
                        // click handler set in bindRating.
                        v.performClick()
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    cancelPress()
                }
            }
            // Consuming every event, DOWN included, keeps MOVE, UP and CANCEL coming to this
            // listener.
            return true
        }

        /**
         * A press cancelled before 400 ms only clears flags; the pending callback then sees
         * pressed false and does nothing.
         */
        fun cancelPress() {
            tapPending = false
            pressed = false
            // Reset to beginning
            if (longPressActive) {
                longPressActive = false

                // Reverse animation to 0
                animation.playReverse()
            }
        }
    }

    /**
     * Called from onFinishInflate, which runs only when this view is inflated from XML; code that
     * constructs it directly must call this itself.
     */
    fun refreshLabels() {
        findViewById<TextView>(R.id.ratingBarText)
            .text = stringResolver.escalationFeedbackQuestion

        findViewById<Button>(R.id.hs_beacon_feedbackText).text =
            stringResolver.escalationThanksFeedback
    }

    /**
     * Touches on the animation space are handed to the container's onTouchEvent and always
     * reported as consumed here.
     */
    fun forwardTouchesTo(container: ViewGroup) {
        findViewById<Space>(R.id.animationSpace).setOnTouchListener { _, event ->
            container.onTouchEvent(event)
            true
        }
    }

    /**
     * The deferred path runs only when an animation plays forward to 1; a second call while
     * animating replaces the stored callback.
     */
    fun dismissAfterAnimation(onDismissFinished: () -> Unit) {
        if (isAnimating()) {
            // Each animator's onReverseFinished performs the deferred animateOut.
            pendingDismissFinished = onDismissFinished
            dismissPending = true
        } else {
            animateOut(onDismissFinished)
        }
    }

    /**
     * Must run before any rating animation completes, because the callbacks read docsOnly and
     * clickHandlers; resetViews here clears state left by a previous binding.
     */
    fun bindRating(
        docsOnly: Boolean,
        clickHandlers: RatingViewClicks
    ) {
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers
        dismissPending = false
        resetViews()
        findViewById<ImageView>(R.id.btnPositiveRating)
            .setClickHandler {
                clickHandlers.positiveClick.invoke(it)
            }
        findViewById<ImageView>(R.id.btnNegativeRating)
            .setClickHandler {
                clickHandlers.negativeClick.invoke(it)
            }
        show()
    }

    /**
     * Animates this whole view out using the resource delay and duration and passes
     * onDismissFinished as the end callback; null means nothing runs afterwards.
     */
    fun animateOut(onDismissFinished: (() -> Unit)? = null) {
        animateView(
            duration = thanksFeedbackAnimOutDuration,
            delay = thanksFeedbackAnimOutDelay,
            onEnd = onDismissFinished
        )
    }

    /**
     * Either animation running counts, including the endless highlight loop while a button is
     * held.
     */
    fun isAnimating(): Boolean =
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).isAnimating() ||
            findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).isAnimating()

    /**
     * Cancels both Lottie playbacks and both button scale animations before restoring visibility
     * and alpha, so a running animation cannot overwrite the restored state.
     */
    fun resetViews() {
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).cancelAnimation()

        negativeAnimator?.cancel()
        positiveAnimator?.cancel()

        findViewById<Group>(R.id.ratingViewContent).show()
        findViewById<ImageView>(R.id.btnPositiveRating).show()
        findViewById<ImageView>(R.id.btnNegativeRating).show()
        findViewById<View>(R.id.escalationFeedbackThanks).hide()

        // Reset state and visibility
        restoreAlpha()
        findViewById<Group>(R.id.ratingViewContent).restoreAlpha()
        findViewById<View>(R.id.escalationFeedbackThanks).restoreAlpha()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        refreshLabels()
    }

    /**
     * Does nothing in docs-only mode; otherwise opens the sheet with the search and talk handlers
     * and hides this bar at once, and the trailing callback hides it again.
     */
    private fun showEscalationDialog() {
        if (!docsOnly) {
            EscalationBottomSheet(context).also { bottomSheet ->
                bottomSheet.showWithListeners(
                    clickHandlers.onSearchClick,
                    clickHandlers.onTalkClick
                ) {
                    hide()
                }
            }
            hide()
        }
    }

    /**
     * Shows the thanks view over the content group after the resource in delay and returns this
     * view for chaining.
     */
    fun showThanksFeedback(): ArticleRatingView {
        findViewById<View>(R.id.escalationFeedbackThanks).showFeedback(
            backgroundGroup = findViewById(R.id.ratingViewContent),
            cancel = true,
            delay = thanksFeedbackAnimInDelay
        )
        return this
    }

    /**
     * Positive and negative handlers are attached to the buttons in bindRating; the search and
     * talk handlers go to the escalation sheet.
     */
    data class RatingViewClicks(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    )
}
