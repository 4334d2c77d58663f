/*
 * Common base for the app's screens. onCreate first lets the subclass set its layout, then
 * installs R.id.toolbar as the action bar when the subclass enables it, then builds the navigation
 * panel, which reads that action bar to choose between a panel toggle and an Up arrow.
 * onPostCreate syncs the toggle, reports the toolbar colour and only then asks for the ad. A
 * tapped menu item goes first to the toggle, then to Up navigation on detail screens, then to the
 * default handling. The abstract methods are the answers that steer each of these choices.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook, makes
 * R.id.toolbar the action bar, and once the screen is created passes the toolbar's colours to
 * onToolbarSwatchReady and calls onDelayedAdLoad. Its navigation panel lists the screens of
 * getParentClassNamesArray(); the toolbar's home button opens the panel on a top-level screen and
 * goes Up to the parent on a detail screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when isToolbarEnabled is false or the layout has no R.id.toolbar; onPostCreate then
     * reports -1 as the background colour.
     */
    protected Toolbar toolbar;
    /**
     * Set only on top-level screens that have an action bar; it stays null on detail screens, and
     * the null checks below skip it there.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Tells whether the platform offers a theme of a given name, such as "material".
     */
    public static class ThemeLookup {
        public boolean hasTheme(Context context, String name) {
            // Example: "material" gives "Theme.Material". name needs at least one character,
            // because charAt(0) is read.
            String themeName = "Theme." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // getIdentifier gives 0 when the framework has no style of that name, so 0 means the
            // theme is absent.
            return context.getResources().getIdentifier(themeName, "style", "android") != 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before any findViewById call below.
        setContentView();

        if (isToolbarEnabled()) {
            this.toolbar = findViewById(R.id.toolbar);
            if (this.toolbar != null) {
                // This must come before setUpNavigation, which reads getSupportActionBar to attach
                // the toggle or the Up arrow.
                setSupportActionBar(this.toolbar);
            }
        }
        setUpNavigation();
    }

    /**
     * Fills the navigation panel with the title of each screen of the list (its string
     * "ClassName_activity_title"); a tap starts that screen and closes the panel. The home button
     * gets the panel's toggle on a top-level screen, and the Up arrow on a detail screen whose
     * parent is reachable.
     */
    private void setUpNavigation() {
        // The layout must hold drawer_layout and navigation_list, because the list is used without
        // a null check.
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Example: "Player" looks up the string "Player_activity_title". A missing string
            // gives identifier 0, and getString then throws, so every listed class needs its title
            // string.
            titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
        }
        ListView navigationList = findViewById(R.id.navigation_list);
        navigationList.setAdapter(new ArrayAdapter<String>(this, R.layout.navigation_item, titles));
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Class names are relative to the package name, so "Player" starts
                // getPackageName() + ".Player".
                intent.setClassName(AndromoActivity.this, getPackageName() + "." + classNames[position]);
                startActivity(intent);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the panel gets neither a toggle nor an Up arrow.
        if (actionBar == null) {
            return;
        }
        if (isDetailActivity()) {
            // On a detail screen whose parent is not reachable, the home button stays hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_open, R.string.navigation_close);
            // The toggle listens to the panel, so its icon follows each opening and closing.
            drawerLayout.addDrawerListener(this.drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's own onCreate, once the views it inflates exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.drawerToggle != null) {
            // Shows the toggle's icon for the panel's current state.
            this.drawerToggle.syncState();
        }
        int backgroundColor = -1;
        // Only a plain colour background yields a colour; any other drawable leaves -1.
        if (this.toolbar != null && this.toolbar.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) this.toolbar.getBackground()).getColor();
        }
        // -1 for the text colour lets the screen take it from the toolbar theme.
        onToolbarSwatchReady(backgroundColor, -1);

        onDelayedAdLoad();
    }

    /**
     * Falls back to the activity title when there is no action bar.
     */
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
     * Handles the home button: the toggle opens or closes the navigation panel, and on a detail
     * screen it goes Up to the parent the manifest names. Screens pass here the items they do not
     * handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On top-level screens the toggle consumes the home button first, so the Up branch below
        // only runs where no toggle exists.
        if (this.drawerToggle != null && this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // NavUtils.getParentActivityIntent reads the parent from the manifest, so a detail screen
        // that shows Up needs a declared parent.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            // What NavUtils.navigateUpTo does without the platform's task lookup: the parent comes
            // to the top of the task, and this screen ends.
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Ending this screen takes it off the back stack, so Back from the parent does not
            // return here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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

    /**
     * Must call setContentView with a layout holding drawer_layout and navigation_list, plus
     * toolbar when isToolbarEnabled is true.
     */
    protected abstract void setContentView();

    /**
     * False skips the toolbar lookup and leaves whatever action bar the theme supplies.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True gives the Up arrow and no panel toggle.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Read only on detail screens; false hides the home button there.
     */
    protected abstract boolean isParentReachable();

    /**
     * One class name per panel entry, in display order, each relative to the package and each with
     * its "_activity_title" string.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
