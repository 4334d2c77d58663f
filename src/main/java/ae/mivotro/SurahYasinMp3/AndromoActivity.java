package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook, makes
 * R.id.toolbar the action bar, and once the screen is created passes the toolbar's colours to
 * onToolbarSwatchReady and calls onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Tells whether the platform offers a theme of a given name, such as "material".
     */
    public static class ThemeLookup {
        public boolean hasTheme(Context context, String name) {
            String themeName = "Theme." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            return context.getResources().getIdentifier(themeName, "style", "android") != 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            this.toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, once the views it inflates exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        if (this.toolbar != null && this.toolbar.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) this.toolbar.getBackground()).getColor();
        }
        // -1 for the text colour lets the screen take it from the toolbar theme.
        onToolbarSwatchReady(backgroundColor, -1);

        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu, after it has inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen is created, when its ad may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and text colours, -1 for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
