/*
 * Draws the SDK's close control and redraws whenever its drawable state changes, so pressing
 * switches the colour. Its size comes from the owner, and the circle fills the smaller side.
 */
package ai.bellalin.rendering

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/**
 * The SDK's close control: a solid dark circle with the word "Close", darker while pressed. The
 * owner sets its id, size and click listener.
 */
@SuppressLint("ViewConstructor")
class CloseButtonView(
    context: Context,
    density: Float,
    buttonType: ButtonType
) : View(context) {

    enum class ButtonType {
        CLOSE_BUTTON
    }

    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        // 12 scaled by density, so 24 px at density 2.
        textSize = 12 * density
        typeface = Typeface.DEFAULT_BOLD
    }

    init {
        // Clickable so it takes presses and performClick; contentDescription names it for
        // accessibility.
        isClickable = true
        contentDescription = "Close"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The colour is chosen at draw time, so the redraw after a state change shows the pressed
        // state.
        shapePaint.color = if (isPressed) PRESSED_COLOR else NORMAL_COLOR
        val centerX = width / 2f
        val centerY = height / 2f
        // The radius is half the smaller side, so a 40x30 view gets a circle of radius 15.
        canvas.drawCircle(centerX, centerY, minOf(width, height) / 2f, shapePaint)
        // The baseline is moved down by half the text height so the word sits in the middle.
        canvas.drawText("Close", centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Redraws in the pressed or the normal colour.
        invalidate()
    }

    private companion object {
        /**
         * A dark grey at alpha 204 of 255, about 80% opaque.
         */
        val NORMAL_COLOR = Color.argb(204, 51, 51, 51)
        val PRESSED_COLOR = Color.BLACK
    }
}
