/*
 * RelativeLayout that records the system window insets it is given and, after drawing its
 * children, covers the four inset bands with the insetForeground drawable.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Rect insets;
    private Drawable scrim;
    /**
     * One Rect is reused for each band, so draw allocates nothing.
     */
    private Rect scratchRect = new Rect();
    private InsetsCallback insetsCallback;
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so all three scrim layouts share one
        // insetForeground attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // A missing attribute leaves scrim null, and draw then paints nothing.
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: with width 1440, height 2560, insets top 84, bottom 168 and zero sides, the top
        // band is 0..84, the bottom band 2392..2560, and the side bands 84..2392 and zero wide.
        if (insets != null && scrim != null) {
            // Saving the canvas lets restoreToCount below drop the scroll translation.
            final int sc = canvas.save();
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
        // Stores a copy of the insets, enables drawing only when a scrim exists, asks for a redraw
        // on the next animation frame, and returns true to consume the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            // Clearing the callback on detach means the scrim holds no reference to a detached
            // view.
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface InsetsCallback {
    }
}
