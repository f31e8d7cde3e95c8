/*
 * Sweeps the zoom back and forth: each step call moves currentZoom by velocity toward lowerBound
 * or upperBound and reverses at either end. settleAt, moveTo, focusAt and holdAt narrow the sweep
 * around a target for a countdown of frames; when the countdown runs out, step widens the sweep
 * again. init must run first to derive span, bounds and step size from the maximum zoom. setScale
 * and the speed methods change only velocity.
 */
package com.belsarix.barcodescansdk;

public class ZoomController {

    public float maxZoom = 10.0f;
    public float minZoom = 0.0f;
    public float span = 10.0f;
    public float stepSize = 10.0f;
    public float currentZoom = 10.0f;
    public float anchorZoom = 10.0f;
    public float velocity = 1.0f;
    public float friction = 1.0f;
    public boolean zoomingIn = true;
    public float upperBound = 0.0f;
    public float lowerBound = 0.0f;
    public float targetLow = -1.0f;
    public float targetHigh = -1.0f;

    private int frameCount = 0;
    private float zoomFactor = 1.0f;
    private int pauseFrames = 0;
    private int holdFrames = 0;
    private float fastDivisor = 18.0f;
    private float mediumDivisor = 8.0f;
    private float slowDivisor = 10.0f;
    private int holdDuration = 35;

    public void applyFastSpeed() {
        velocity = (span) / (fastDivisor * zoomFactor);
    }

    public void applyMediumSpeed() {
        velocity = (span) / (mediumDivisor * zoomFactor);
    }

    /**
     * While a hold or pause is counting down, the narrowed bounds stay. Otherwise the bounds sit
     * one stepSize beyond targetLow and targetHigh, a negative target means the full range on that
     * side, and both bounds are clamped.
     */
    private void updateBounds() {

        if (holdFrames > 0 || pauseFrames > 0)
            return;

        if (!(targetLow < 0)) {
            lowerBound = (targetLow - stepSize);
            if (lowerBound < minZoom)
                lowerBound = minZoom;
        } else lowerBound = minZoom;

        if (!(targetHigh < 0)) {
            upperBound = (targetHigh + stepSize);
            // An upper bound inside the range is kept; otherwise it falls through to maxZoom.
            if (!(upperBound > maxZoom)) return;
        }

        upperBound = maxZoom;
    }

    /**
     * Scales up to 1.15 use the slow speed span/10. Above that, zoomFactor is capped at 2: with
     * span 10, scale 1.6 gives velocity ≈ 0.78 and scale 3 gives 0.625.
     */
    public void setScale(float nextScale) {
        if (nextScale <= 1.15) {
            velocity = span / slowDivisor;
            zoomFactor = 1.0f;
        } else {
            zoomFactor = nextScale;
            if (zoomFactor > 2.0f)
                zoomFactor = 2.0f;
            velocity = span / (zoomFactor * 8.0f);
        }
    }

    /**
     * Ignored during a hold. Otherwise it jumps to the target and keeps the sweep within span/5 of
     * it for holdDuration frames; for example, span 10 and target 4 give bounds 2 to 6.
     */
    public void settleAt(float targetZoom) {
        if (holdFrames > 0) return;
        pauseFrames = holdDuration;
        float bounds = span / 5.0f;
        upperBound = targetZoom + bounds;
        lowerBound = targetZoom - bounds;
        if (lowerBound < minZoom)
            lowerBound = minZoom;
        if (upperBound > maxZoom)
            upperBound = maxZoom;
        currentZoom = targetZoom;
    }

    /**
     * Unlike settleAt and focusAt, this leaves currentZoom where it is, narrows the sweep to
     * span/3.5 for 11 frames and slows it to span/(12·zoomFactor).
     */
    public void moveTo(float targetZoom) {
        if (holdFrames > 0) return;
        pauseFrames = 11;
        float bounds = span / 3.5f;
        upperBound = targetZoom + bounds;
        lowerBound = targetZoom - bounds;
        if (lowerBound < minZoom)
            lowerBound = minZoom;
        if (upperBound > maxZoom)
            upperBound = maxZoom;
        velocity = span / (zoomFactor * 12.0f);
    }

    public void focusAt(float targetZoom) {
        if (holdFrames > 0) return;
        pauseFrames = 15;
        float bounds = span / 5.0f;
        upperBound = targetZoom + bounds;
        lowerBound = targetZoom - bounds;
        if (lowerBound < minZoom)
            lowerBound = minZoom;
        if (upperBound > maxZoom)
            upperBound = maxZoom;
        currentZoom = targetZoom;
    }

    /**
     * Cannot be blocked and cancels any pause. It sets the tightest window, span/8, and stores the
     * target as the anchor, which step passes to moveTo when the hold expires.
     */
    public void holdAt(float targetZoom) {
        pauseFrames = 0;
        holdFrames = holdDuration;
        float bounds = span / 8.0f;
        upperBound = targetZoom + bounds;
        lowerBound = targetZoom - bounds;
        if (lowerBound < minZoom)
            lowerBound = minZoom;
        if (upperBound > maxZoom)
            upperBound = maxZoom;
        anchorZoom = targetZoom;
        currentZoom = targetZoom;
    }

    public float step(boolean isAnchorStep) {

        // The hold countdown comes first, and the pause counts only when no hold is active; when
        // either reaches zero, an anchor step is forced.
        if (holdFrames > 0) {
            holdFrames -= 1;
            if (holdFrames <= 0) {
                moveTo(anchorZoom);
                isAnchorStep = true;
            }
        } else if (pauseFrames > 0) {
            pauseFrames -= 1;
            if (pauseFrames <= 0) {
                upperBound = maxZoom;
                lowerBound = minZoom;
                isAnchorStep = true;
            }
        }

        float nextVelocity = velocity;

        // An anchor step jumps to the upper bound on even counts and the lower bound on odd
        // counts, using the bounds from before updateBounds runs. Velocity resets to
        // span/(7·zoomFactor). For example, frameCount going from 3 to 4 jumps to upper and then
        // moves down. The count wraps after 1000.
        if (isAnchorStep) {
            frameCount += 1;
            boolean toUpper = (frameCount % 2 == 0);
            if (toUpper) {
                currentZoom = upperBound;
                zoomingIn = true;
            } else {
                currentZoom = lowerBound;
                zoomingIn = false;
            }
            if (frameCount > 1000) {
                frameCount = 0;
            }
            nextVelocity = (span / (zoomFactor*7.0f));
            velocity = nextVelocity;
            updateBounds();
        }

        // Example: current 6, velocity 1.5 and lower bound 5 give 4.5, which is clamped to 5 and
        // reverses direction.
        if (zoomingIn) {
            currentZoom -= nextVelocity;
            if (currentZoom <= (lowerBound)) {
                currentZoom = lowerBound;
                zoomingIn = false;
            }
        } else {
            currentZoom += nextVelocity;
            if (currentZoom >= (upperBound)) {
                currentZoom = upperBound;
                zoomingIn = true;
            }
        }

        return currentZoom;
    }

    /**
     * Pushes the zoom by 1.4·velocity against the current sweep direction and damps velocity by
     * 0.75 each call; velocity 1 adds 1.4 and then drops to 0.75.
     */
    public void bounce() {
        if (zoomingIn) {
            currentZoom += (velocity * 1.4);
            velocity *= 0.75f;
            if (currentZoom >= (maxZoom)) {
                currentZoom = maxZoom;
                zoomingIn = true;
            }
        } else {
            currentZoom -= (velocity * 1.4);
            velocity *= 0.75f;
            if (currentZoom <= (minZoom)) {
                currentZoom = minZoom;
                zoomingIn = false;
            }
        }
    }

    /**
     * span equals maxZoom, so minZoom is always 0. Example: max 6 gives stepSize 6/15 = 0.4 and
     * velocity 6/10 = 0.6.
     */
    public void init(float maxZoomValue) {
        maxZoom = maxZoomValue;
        span = maxZoom;
        fastDivisor = 18.0f;
        mediumDivisor = 8.0f;
        slowDivisor = 10.0f;
        holdDuration = 35;
        minZoom = (maxZoom - span);
        upperBound = maxZoom;
        lowerBound = minZoom;
        currentZoom = maxZoom;
        velocity = (span / slowDivisor);
        zoomingIn = true;
        stepSize = (maxZoom-minZoom) / 15.0f;
    }

}
