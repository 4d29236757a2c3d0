package app.drawing.view

import android.view.View

/**
 * Readies views that draw picture (SVG) drawables.
 */
object ViewRendering {
    /**
     * Pictures are not drawn by the hardware renderer, so the view draws in a software layer.
     */
    @JvmStatic
    fun prepare(view: View) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
