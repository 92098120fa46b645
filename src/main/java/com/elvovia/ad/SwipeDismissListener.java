package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

/// Represents a drag-to-swipe-away gesture detector that manages view animation.
class SwipeDismissListener implements View.OnTouchListener {

    private static final String LOG_TAG = "com.elvovia.ad.fg";

    /// This callback class receives events when an ad is started/cancelled/dismissed by a swipe
    /// gesture.
    interface SwipeCallback {
        /// Called right after an ad swipe gesture is recognized and view translation is started.
        void onSwipeStart();

        /// Called after a swipe gesture is canceled and the view is animated back to its original
        /// position.
        void onSwipeCancel();

        /// Called after an ad view has been swiped away and collapsed.
        void onSwipeDismiss();
    }

    /**
     * Receives taps that did not become a swipe, in view-local coordinates that may lie up to
     * touchSlop outside the view's bounds.
     */
    interface TapListener {
        /// Called right after an ad view is tapped.
        /// @param x The X coordinate of the tap event.
        /// @param y The Y coordinate of the tap event.
        void onTap(float x, float y);
    }

    /// Inputs
    final View view;
    @Nullable
    final SwipeCallback callback;
    @Nullable
    private final TapListener tapListener;

    /// State tracking
    final Handler handler;
    Object token;

    /// The touch behavior constants.
    private final long animDuration;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    /// Intermediate values needed during an ongoing gesture.
    /// Populated on ACTION_DOWN and updated on ACTION_MOVE.
    private float downX;
    private float downY;
    private float lastDeltaX;
    private float lastDeltaY;
    private boolean swiping;
    private int startOffsetX;
    private int startOffsetY;
    private VelocityTracker velocityTracker;

    /// Creates a new touch listener with a specified tap event listener.
    /// @param view represents the ad view affected during a gesture.
    /// @param tapListener gets tap coordinates (can be null).
    /// @param callback manages view visibility during a gesture (can be null).
    SwipeDismissListener(
            View view,
            @Nullable TapListener tapListener,
            @Nullable SwipeCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The platform minimum is raised 16 times so that only a quick flick counts as a
        // dismissing fling. For example, a platform minimum of 50 px/s gives 800 px/s here. The
        // maximum is kept as is.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The same short duration is used for the fly-out, the collapse and the snap-back
        // animations.
        animDuration =
                view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = null;
        this.tapListener = tapListener;
        this.callback = callback;
        // Callbacks are posted to the main thread instead of called directly, so they run after
        // the current touch or animation callback has returned.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /// Handles a touch event.
    /// @param view represents a sender view.
    /// @param motionEvent represents a touch event of any kind.
    /// @return true if the event was consumed, false otherwise.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any error is reported and the event is left unconsumed (false), so a failure here never
        // breaks the view's own touch handling.
        try {
            /// Compensate for the distance the view has already been dragged.
            motionEvent.offsetLocation(lastDeltaX, lastDeltaY);
            // Clamped to 1 so that the alpha ratios below stay finite for a view that has not been
            // laid out yet.
            int viewWidth = Math.max(this.view.getWidth(), 1);
            int viewHeight = Math.max(this.view.getHeight(), 1);
            int action = motionEvent.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    /// This is where an observed gesture begins.
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    // Velocity tracking, and so swiping, only happens when a callback exists.
                    // Without one, this listener only detects taps.
                    if (callback != null) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    }
                    // Not consumed, so the view's own touch handling also sees the down event.
                    return false;

                case MotionEvent.ACTION_UP: {
                    boolean consumed = false;
                    float upX = motionEvent.getX();
                    float upY = motionEvent.getY();
                    if (callback != null && velocityTracker != null) {
                        float deltaX = motionEvent.getRawX() - downX;
                        float deltaY = motionEvent.getRawY() - downY;
                        velocityTracker.addMovement(motionEvent);
                        // The 1000 ms unit gives velocities in pixels per second, the same unit as
                        // the fling limits taken from ViewConfiguration.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        float absVelocityX = Math.abs(velocityX);
                        float absVelocityY = Math.abs(velocityY);

                        /// The gesture dismisses the view while swiping if
                        /// - the view was dragged more than half its width or height, or
                        /// - it was flung within the fling velocity range on both axes and the
                        ///   fling goes the same way as the drag on at least one axis.
                        boolean dismiss = false;
                        // Integer halving: a width of 301 gives a limit of 150, so a drag of 151
                        // dismisses. No distance counts unless the slop was crossed first.
                        if (Math.abs(deltaX) > viewWidth / 2 && this.swiping) {
                            dismiss = true;
                        }
                        if (Math.abs(deltaY) > viewHeight / 2 && this.swiping) {
                            dismiss = true;
                        }
                        if (!dismiss
                                && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                                && minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity
                                && this.swiping) {
                            // Relational operators bind tighter than ==, so this compares the
                            // signs. For example, a drag of deltaX = -40 flung at velocityX = -900
                            // matches on X and dismisses.
                            dismiss = velocityX < 0 == deltaX < 0 || velocityY < 0 == deltaY < 0;
                        }
                        ViewPropertyAnimator animator = null;
                        Animator.AnimatorListener listener = null;

                        /// A screen touch is interpreted as a swipe action in this conditional
                        /// branch.
                        if (dismiss) {
                            consumed = true;
                            // The view flies to twice the drag distance while fading out. A drag
                            // of (120, -30) ends at a translation of (240, -60).
                            animator = this.view.animate()
                                    .translationX(deltaX * 2)
                                    .translationY(deltaY * 2)
                                    .alpha(0)
                                    .setDuration(animDuration);
                            listener = new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        /// Collapse the height of the view to fill the gap left by
                                        /// the swiped-away view.
                                        if (callback != null) {
                                            final ViewGroup.LayoutParams lp =
                                                    SwipeDismissListener.this.view.getLayoutParams();
                                            // The height is captured before the collapse starts,
                                            // so it can be restored once the collapse ends.
                                            final int originalHeight =
                                                    SwipeDismissListener.this.view.getHeight();
                                            ValueAnimator valueAnimator = ValueAnimator.ofInt(
                                                    originalHeight, 1)
                                                    .setDuration(animDuration);
                                            valueAnimator.addListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    try {
                                                        /// Restore the view properties to their
                                                        /// defaults.
                                                        SwipeDismissListener.this.view.setAlpha(1);
                                                        SwipeDismissListener.this.view.setTranslationX(0);
                                                        SwipeDismissListener.this.view.setTranslationY(0);
                                                        // Size, position and opacity are all back to normal
                                                        // before onSwipeDismiss is posted.
                                                        lp.height = originalHeight;
                                                        SwipeDismissListener.this.view.setLayoutParams(lp);
                                                        handler.post(new SafeTask() {
                                                            @Override
                                                            void execute() {
                                                                // callback is non-null here, because the collapse
                                                                // only starts inside the callback != null check.
                                                                callback.onSwipeDismiss();
                                                            }
                                                        });
                                                    } catch (Throwable t) {
                                                        ErrorReporter.reportError(t);
                                                    }
                                                }
                                            });
                                            valueAnimator.addUpdateListener(
                                                    new ValueAnimator.AnimatorUpdateListener() {
                                                        @Override
                                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                            try {
                                                                lp.height = (Integer) valueAnimator.getAnimatedValue();
                                                                SwipeDismissListener.this.view.setLayoutParams(lp);
                                                            } catch (Throwable t) {
                                                                ErrorReporter.reportError(t);
                                                            }
                                                        }
                                                    });
                                            valueAnimator.start();
                                        }
                                    } catch (Throwable t) {
                                        ErrorReporter.reportError(t);
                                    }
                                }
                            };
                        } else if (this.swiping) {
                            consumed = true;
                            animator = this.view.animate()
                                    .translationX(0)
                                    .translationY(0)
                                    .alpha(1)
                                    .setDuration(animDuration);
                            listener = new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    handler.post(new SafeTask() {
                                        @Override
                                        void execute() {
                                            callback.onSwipeCancel();
                                        }
                                    });
                                }
                            };
                        }
                        // Stays null for an up without any swipe, so no animation listener is
                        // attached.
                        if (animator != null) {
                            // A ViewPropertyAnimator starts on the next frame, so attaching the
                            // listener after configuring it still catches the end of the
                            // animation.
                            animator.setListener(listener);
                        }
                        velocityTracker.recycle();
                    }
                    // Cleared even when no callback exists, so the next ACTION_DOWN starts from a
                    // clean state.
                    velocityTracker = null;

                    /// A small screen touch which is not a swipe is interpreted as a tap action in
                    /// this conditional branch.
                    if (!consumed && tapListener != null
                            && -touchSlop <= upX && upX <= viewWidth + touchSlop
                            && -touchSlop <= upY && upY <= viewHeight + touchSlop) {
                        // Accepts an up inside the view widened by touchSlop on every side. A
                        // width of 300 with a slop of 16 accepts x from -16 to 316.
                        tapListener.onTap(upX, upY);
                        consumed = true;
                    }

                    // Reset so that the next gesture's events are not shifted by this gesture's
                    // drag (see offsetLocation above).
                    lastDeltaX = 0;
                    lastDeltaY = 0;
                    downX = 0;
                    downY = 0;
                    swiping = false;
                    return consumed;
                }
                case MotionEvent.ACTION_CANCEL: {
                    if (callback != null && velocityTracker != null) {
                        // While tracking, a cancel always animates back and posts onSwipeCancel,
                        // whether or not the slop had been crossed.
                        this.view.animate()
                                .translationX(0)
                                .translationY(0)
                                .alpha(1)
                                .setDuration(animDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        handler.post(new SafeTask() {
                                            @Override
                                            void execute() {
                                                callback.onSwipeCancel();
                                            }
                                        });
                                    }
                                });
                        velocityTracker.recycle();
                        velocityTracker = null;
                        lastDeltaX = 0;
                        lastDeltaY = 0;
                        downX = 0;
                        downY = 0;
                        swiping = false;
                    }
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Moves are ignored unless an ACTION_DOWN with a callback started tracking.
                    if (callback != null && velocityTracker != null) {
                        /// Snapshot current "swiping" for later comparison.
                        boolean wasSwiping = this.swiping;

                        /// Record where the swipe gesture has moved to.
                        velocityTracker.addMovement(motionEvent);
                        float deltaX = motionEvent.getRawX() - downX;
                        float deltaY = motionEvent.getRawY() - downY;

                        /// Any move beyond touchSlop on either axis is interpreted as a swipe.
                        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                            this.swiping = true;
                            // The drag at the start, at most touchSlop on each axis, is subtracted
                            // for the whole swipe, so the view does not jump when the swipe begins
                            // or reverses. With a slop of 16, deltaX = 20 gives a translation of 4;
                            // an axis that has not moved stays at 0.
                            if (!wasSwiping) {
                                startOffsetX = (int) Math.max(-touchSlop, Math.min(touchSlop, deltaX));
                                startOffsetY = (int) Math.max(-touchSlop, Math.min(touchSlop, deltaY));
                            }
                            // Keeps a scrolling parent from taking over the gesture once it is a
                            // swipe.
                            this.view.getParent().requestDisallowInterceptTouchEvent(true);

                            /// Cancel a potential tap event.
                            MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                            cancelEvent.setAction(
                                    MotionEvent.ACTION_CANCEL |
                                            (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                            // The cancel copy goes straight to the view's own handler to clear its
                            // press state. The copy is recycled right after.
                            this.view.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }

                        if (this.swiping) {
                            // Stored so that later events are offset by the current drag (see
                            // offsetLocation).
                            lastDeltaX = deltaX;
                            lastDeltaY = deltaY;
                            this.view.setTranslationX(deltaX - startOffsetX);
                            this.view.setTranslationY(deltaY - startOffsetY);
                            // Each axis fades linearly to half opacity at one full view size. Half
                            // the width gives alphaX 0.75. The final alpha is the product of both
                            // axes.
                            float alphaX = Math.max(0f, Math.min(1f,
                                    1f - 0.5f * Math.abs(deltaX) / viewWidth));
                            float alphaY = Math.max(0f, Math.min(1f,
                                    1f - 0.5f * Math.abs(deltaY) / viewHeight));
                            this.view.setAlpha(alphaX * alphaY);

                            // Posts onSwipeStart only once per gesture, on the move that first
                            // crosses the slop.
                            if (!wasSwiping) {
                                /// This is where a gesture is first recognized as a swipe.
                                handler.post(new SafeTask() {
                                    @Override
                                    void execute() {
                                        callback.onSwipeStart();
                                    }
                                });
                            }
                            // Moves are consumed while swiping, so the view does not also react to
                            // them.
                            return true;
                        }
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            ErrorReporter.reportError(t);
        }
        return false;
    }
}
