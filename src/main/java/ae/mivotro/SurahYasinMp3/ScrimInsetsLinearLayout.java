/*
 * LinearLayout that keeps the system window insets it receives and, after its children, paints the
 * insetForeground drawable over the top, bottom, left and right inset bands.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Null until fitSystemWindows runs; draw paints nothing before then.
     */
    private Rect insets;
    private Drawable scrim;
    private Rect scratchRect = new Rect();
    private InsetsCallback insetsCallback;
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute
        // configures this layout.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until insets arrive in fitSystemWindows, which enables it only when a
        // scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // Example: width 720, height 1280, insets top 48, bottom 96 and zero sides give a top
            // band 0..48 and a bottom band 1184..1280; the side bands cover 48..1184 only, so they
            // do not overlap at the corners.
            final int sc = canvas.save();
            // Offsetting by scroll keeps the bands at the visible edges; restoreToCount below
            // undoes this.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);
            // Bottom
            scratchRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);
            // Left
            scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);
            // Right
            scratchRect.set(width - insets.right,
                    insets.top, width, height - insets.bottom);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);
            // Done
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets and returns true, so they are consumed here.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Schedules a redraw on the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registers this view as the drawable's callback so the scrim can request redraws; it
            // is cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface InsetsCallback {
    }
}
