package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    @Test
    public void theScrimOfTheLayoutAttributeCoversTheInsets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
    }
}
