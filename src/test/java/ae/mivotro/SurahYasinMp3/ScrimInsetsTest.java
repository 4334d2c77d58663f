/*
 * Builds a ScrimInsetsFrameLayout whose insetForeground attribute is red and gives it 100 by 100
 * bounds and system-window insets of 10 at the top and 20 at the bottom. It draws the layout onto
 * a bitmap canvas, then uses Robolectric's canvas shadow to check that exactly four red rectangles
 * were painted, at fixed places and in a fixed order.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {
    @Test
    public void theScrimOfTheLayoutAttributeCoversTheInsets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // buildAttributeSet passes the colour as a raw attribute, so this constructor is reached
        // without a layout XML file.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000").build());
        // Measuring and laying out first gives the view its 100 by 100 size, and the expected
        // strip edges at 100 come from that size.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        // The rect gives left 0, top 10, right 0 and bottom 20. So the top strip runs from 0 to 10
        // and the bottom strip from 100 - 20 = 80 to 100. The side strips span 10 to 80 but have
        // zero width.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));

        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        layout.draw(canvas);
        // The strips painted: top, bottom, and the empty left and right ones between them.
        ShadowCanvas shadow = shadowOf(canvas);
        List<RectF> strips = new ArrayList<>();
        // The shadow records each drawRect together with its paint, so this loop checks that every
        // paint is red and keeps the rectangles in the order they were drawn.
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent drawn = shadow.getDrawnRect(i);
            assertEquals(Color.RED, drawn.paint.getColor());
            strips.add(drawn.rect);
        }
        // RectF equality compares all four edges, and the list comparison also checks the count
        // and the order: top, bottom, left, right.
        assertEquals(Arrays.asList(new RectF(0, 0, 100, 10), new RectF(0, 80, 100, 100),
                new RectF(0, 10, 0, 80), new RectF(100, 10, 100, 80)), strips);
    }
}
