/*
 * FrameLayout that keeps the system window insets it receives and, after its children are drawn,
 * paints the insetForeground drawable over the four inset bands.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * A copy of the latest insets; null until fitSystemWindows runs, and nothing is painted while
     * it is null.
     */
    private Rect insets;
    private Drawable scrim;
    /**
     * Reused for every band so drawing allocates no new Rect.
     */
    private Rect scratchRect = new Rect();
    private InsetsCallback insetsCallback;
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // Recycled once the drawable is read, as TypedArray requires.
        a.recycle();

        // The view stays marked as not drawing until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first so the scrim lands on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // Example: a 1080 x 1920 view with insets top 63, bottom 126 and zero sides paints top
            // 0..63 and bottom 1794..1920; the side bands span only 63..1794, so corners are
            // painted once.
            final int sc = canvas.save();
            // Translating by the scroll offset pins the bands to the visible area when the view is
            // scrolled.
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
        // Copied so later changes to the passed Rect do not alter the stored insets; returning
        // true consumes them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets a changing or animating scrim ask this view to redraw; it is
            // cleared on detach.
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
