/*
 * Draws a dimmed overlay over the whole view except a four-corner region, outlines that region in
 * lineColor, and lets the user drag its corners when manualCropping is on. The quad is held in
 * view pixels: setting viewScale multiplies the current corners, and rescaledQuad divides by it to
 * give back unscaled values. onTouchEvent picks a corner on ACTION_DOWN, replaces it on each
 * ACTION_MOVE and releases it on ACTION_UP, invalidating so onDraw retraces both paths from the
 * quad. updateMask instead moves all corners in place over 200 ms, redrawing once per animation
 * frame.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.Quad

class MaskView(mContext: Context, quad: Quad, private val lineColor: Int) : View(mContext) {

    /**
     * When true, onDraw adds red corner handles and onTouchEvent consumes touches to drag them;
     * when false, touches are returned unhandled.
     */
    var manualCropping: Boolean = false

    /**
     * Corner chosen on ACTION_DOWN and moved by later ACTION_MOVE events; while null, moves are
     * ignored.
     */
    private var selected: QuadEnum? = null

    /**
     * Corner positions in view pixels, already multiplied by viewScale; replaced by touch drags
     * and mutated in place by updateMask.
     */
    var quad: Quad = quad

    /**
     * The setter scales whatever corners quad holds at that moment, truncating to Int, so each
     * assignment multiplies again; for example, corner (100, 50) with viewScale set to 2 becomes
     * (200, 100).
     */
    var viewScale: Float = 1f
        set(value) {
            this.quad.leftTop = Point((this.quad.leftTop.x * value).toInt(), (this.quad.leftTop.y * value).toInt())
            this.quad.leftBottom = Point((this.quad.leftBottom.x * value).toInt(), (this.quad.leftBottom.y * value).toInt())
            this.quad.rightTop = Point((this.quad.rightTop.x * value).toInt(), (this.quad.rightTop.y * value).toInt())
            this.quad.rightBottom = Point((this.quad.rightBottom.x * value).toInt(), (this.quad.rightBottom.y * value).toInt())
            field = value
        }

    private var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var quadStrokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circlePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var quadPath: Path = Path()
    private var backgroundQuadPath: Path = Path()
    private val backgroundColor: Int = mContext.resources.getColor(R.color.idcheckio_sdk_dark_transparent)
    val strokeWidth: Float = mContext.resources.getDimension(R.dimen.idcheckio_mask_border)

    enum class QuadEnum {
        LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
    }

    companion object {
        /**
         * Handle radius in pixels; onTouchEvent also uses five times this value, 50 px, as the
         * half-width of each corner's hit square.
         */
        private const val CIRCLE_RADIUS = 10
    }

    /**
     * Divides each corner by viewScale and truncates, undoing the setter: with viewScale 2, stored
     * (201, 100) gives (100, 50), so an odd pixel is lost.
     */
    val rescaledQuad: Quad
        get() {
            return Quad(
                Point((this.quad.leftTop.x * 1 / viewScale).toInt(), (this.quad.leftTop.y * 1 / viewScale).toInt()),
                Point((this.quad.leftBottom.x * 1 / viewScale).toInt(), (this.quad.leftBottom.y * 1 / viewScale).toInt()),
                Point((this.quad.rightTop.x * 1 / viewScale).toInt(), (this.quad.rightTop.y * 1 / viewScale).toInt()),
                Point((this.quad.rightBottom.x * 1 / viewScale).toInt(), (this.quad.rightBottom.y * 1 / viewScale).toInt())
            )
        }

    /**
     * Both paths are reset and traced again here on each draw, so a redraw after a viewScale change
     * or a resize shows only the current quad and bounds.
     */
    public override fun onDraw(canvas: Canvas) {
        quadPath.reset()
        backgroundQuadPath.reset()
        // Paint properties are set on every draw rather than once, because updateMask replaces
        // backgroundPaint and quadStrokePaint with fresh default Paint objects on each frame.
        backgroundPaint.color = backgroundColor
        backgroundPaint.strokeCap = Paint.Cap.ROUND
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.strokeJoin = Paint.Join.ROUND
        // The quad is traced top-left, top-right, bottom-right, bottom-left, then the view bounds
        // in the opposite turning direction, so under the default non-zero winding fill the quad's
        // inside nets zero and stays clear while the outside is dimmed; corners given in reversed
        // order would fill the quad too.
        quadPath.moveTo(this.quad.leftTop.x.toFloat(), this.quad.leftTop.y.toFloat())
        quadPath.lineTo(this.quad.rightTop.x.toFloat(), this.quad.rightTop.y.toFloat())
        quadPath.lineTo(this.quad.rightBottom.x.toFloat(), this.quad.rightBottom.y.toFloat())
        quadPath.lineTo(this.quad.leftBottom.x.toFloat(), this.quad.leftBottom.y.toFloat())
        quadPath.lineTo(this.quad.leftTop.x.toFloat(), this.quad.leftTop.y.toFloat())
        quadPath.lineTo(0f, 0f)
        quadPath.lineTo(0f, height.toFloat())
        quadPath.lineTo(width.toFloat(), height.toFloat())
        quadPath.lineTo(width.toFloat(), 0f)
        quadPath.lineTo(0f, 0f)
        quadPath.close()

        backgroundQuadPath.fillType = Path.FillType.EVEN_ODD
        backgroundQuadPath.moveTo(this.quad.leftTop.x.toFloat(), this.quad.leftTop.y.toFloat())
        backgroundQuadPath.lineTo(this.quad.rightTop.x.toFloat(), this.quad.rightTop.y.toFloat())
        backgroundQuadPath.lineTo(this.quad.rightBottom.x.toFloat(), this.quad.rightBottom.y.toFloat())
        backgroundQuadPath.lineTo(this.quad.leftBottom.x.toFloat(), this.quad.leftBottom.y.toFloat())
        backgroundQuadPath.lineTo(this.quad.leftTop.x.toFloat(), this.quad.leftTop.y.toFloat())
        backgroundQuadPath.close()

        quadStrokePaint.strokeWidth = strokeWidth
        quadStrokePaint.color = lineColor
        quadStrokePaint.style = Paint.Style.STROKE
        quadStrokePaint.strokeJoin = Paint.Join.ROUND

        // The dim fill goes first so the outline stroke, centred on the quad edges, is drawn over
        // it.
        canvas.drawPath(quadPath, backgroundPaint)
        canvas.drawPath(backgroundQuadPath, quadStrokePaint)

        if (manualCropping) {

            circlePaint.strokeWidth = strokeWidth
            circlePaint.style = Paint.Style.FILL
            circlePaint.color = Color.RED

            canvas.drawCircle(this.quad.leftTop.x.toFloat(), this.quad.leftTop.y.toFloat(), CIRCLE_RADIUS.toFloat(), circlePaint)
            canvas.drawCircle(this.quad.leftBottom.x.toFloat(), this.quad.leftBottom.y.toFloat(), CIRCLE_RADIUS.toFloat(), circlePaint)
            canvas.drawCircle(this.quad.rightTop.x.toFloat(), this.quad.rightTop.y.toFloat(), CIRCLE_RADIUS.toFloat(), circlePaint)
            canvas.drawCircle(this.quad.rightBottom.x.toFloat(), this.quad.rightBottom.y.toFloat(), CIRCLE_RADIUS.toFloat(), circlePaint)

        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (manualCropping) {
            // Only the first pointer is read, rounded to whole pixels to match the Int corner
            // coordinates.
            val x = Math.round(event.getX(0))
            val y = Math.round(event.getY(0))
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (selected == null) {
                        return true
                    }

                    // A new Quad is assigned rather than editing a Point, so the moved corner gets
                    // a fresh Point while the other three stay shared with the previous quad.
                    val tempQuad = Quad()
                    tempQuad.leftBottom = this.quad.leftBottom
                    tempQuad.leftTop = this.quad.leftTop
                    tempQuad.rightTop = this.quad.rightTop
                    tempQuad.rightBottom = this.quad.rightBottom

                    when (selected) {
                        QuadEnum.LEFT_TOP -> tempQuad.leftTop = Point(x, y)
                        QuadEnum.LEFT_BOTTOM -> tempQuad.leftBottom = Point(x, y)
                        QuadEnum.RIGHT_TOP -> tempQuad.rightTop = Point(x, y)
                        QuadEnum.RIGHT_BOTTOM -> tempQuad.rightBottom = Point(x, y)
                        null -> {}
                    }

                    quadPath = Path()
                    backgroundQuadPath = Path()

                    this.quad = tempQuad
                    this.invalidate()

                    return true
                }
                // Corners are tested in order left-top, left-bottom, right-top, right-bottom
                // within an open 100 by 100 px square, so where squares overlap the earlier corner
                // wins; with leftTop at (100, 100), a touch at (140, 60) selects it but one at
                // (150, 100) does not. A touch near no corner returns early, leaving selected
                // unchanged.
                MotionEvent.ACTION_DOWN -> selected =
                        when {
                            quad.leftTop.x - CIRCLE_RADIUS * 5 < x && x < quad.leftTop.x + CIRCLE_RADIUS * 5 && quad.leftTop.y - CIRCLE_RADIUS * 5 < y && y < quad.leftTop.y + CIRCLE_RADIUS * 5 -> QuadEnum.LEFT_TOP
                            quad.leftBottom.x - CIRCLE_RADIUS * 5 < x && x < quad.leftBottom.x + CIRCLE_RADIUS * 5 && quad.leftBottom.y - CIRCLE_RADIUS * 5 < y && y < quad.leftBottom.y + CIRCLE_RADIUS * 5 -> QuadEnum.LEFT_BOTTOM
                            quad.rightTop.x - CIRCLE_RADIUS * 5 < x && x < quad.rightTop.x + CIRCLE_RADIUS * 5 && quad.rightTop.y - CIRCLE_RADIUS * 5 < y && y < quad.rightTop.y + CIRCLE_RADIUS * 5 -> QuadEnum.RIGHT_TOP
                            quad.rightBottom.x - CIRCLE_RADIUS * 5 < x && x < quad.rightBottom.x + CIRCLE_RADIUS * 5 && quad.rightBottom.y - CIRCLE_RADIUS * 5 < y && y < quad.rightBottom.y + CIRCLE_RADIUS * 5 -> QuadEnum.RIGHT_BOTTOM
                            else -> return true
                        }
                // Clearing the selection ends the drag, so moves do nothing until a new
                // ACTION_DOWN hits a corner.
                MotionEvent.ACTION_UP -> selected = null
                else -> {}
            }
            // Returning true on ACTION_DOWN keeps the gesture's later events coming to this view.
            return true
        }
        return false
    }

    /**
     * Start values are read from the current corners once, and mask's coordinates are copied as
     * given, without viewScale. Each listener reads the quad property on every frame and writes
     * one coordinate into its Point in place, so a quad replaced by a drag mid-animation receives
     * the remaining values.
     */
    fun updateMask(mask: Quad) {
        val animX1 = ValueAnimator.ofInt(quad.leftTop.x, mask.leftTop.x)
        animX1.addUpdateListener { animation -> quad.leftTop.x = animation.animatedValue as Int }

        val animY1 = ValueAnimator.ofInt(quad.leftTop.y, mask.leftTop.y)
        animY1.addUpdateListener { animation -> quad.leftTop.y = animation.animatedValue as Int }

        val animX2 = ValueAnimator.ofInt(quad.rightTop.x, mask.rightTop.x)
        animX2.addUpdateListener { animation -> quad.rightTop.x = animation.animatedValue as Int }

        val animY2 = ValueAnimator.ofInt(quad.rightTop.y, mask.rightTop.y)
        animY2.addUpdateListener { animation -> quad.rightTop.y = animation.animatedValue as Int }

        val animX3 = ValueAnimator.ofInt(quad.rightBottom.x, mask.rightBottom.x)
        animX3.addUpdateListener { animation -> quad.rightBottom.x = animation.animatedValue as Int }

        val animY3 = ValueAnimator.ofInt(quad.rightBottom.y, mask.rightBottom.y)
        animY3.addUpdateListener { animation -> quad.rightBottom.y = animation.animatedValue as Int }

        val animX4 = ValueAnimator.ofInt(quad.leftBottom.x, mask.leftBottom.x)
        animX4.addUpdateListener { animation -> quad.leftBottom.x = animation.animatedValue as Int }

        val animY4 = ValueAnimator.ofInt(quad.leftBottom.y, mask.leftBottom.y)
        // Only this listener invalidates; the eight animators share one AnimatorSet with the same
        // duration and interpolator, so they advance together and one redraw per frame shows all
        // updated corners.
        animY4.addUpdateListener { animation ->
            backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            quadPath = Path()
            quadStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            backgroundQuadPath = Path()

            quad.leftBottom.y = animation.animatedValue as Int
            this@MaskView.invalidate()
        }

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animX1, animY1, animX4, animY4, animX3, animY3, animX2, animY2)
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.setDuration(200).start()
    }
}
