/*
 * Gives every screen a shared startup and Up navigation, built on abstract hooks that the subclass
 * fills in. onCreate calls them in a fixed order: the layout, the Up arrow when isParentReachable
 * says so, the toolbar colours, and then a delayed ad load on the main thread. Pressing Up finds
 * the parent through ParentChecker.findParent, which turns the subclass's relative class names
 * into classes of the app. It then restarts that screen rather than only finishing this one.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, so a
 * subclass finds its views right after super.onCreate. It also offers Up to the parent screen,
 * hands the toolbar colours to onToolbarSwatchReady and loads the ads a second time a little
 * later through onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay of the second ad load after onCreate, in ms. */
    private static final long AD_DELAY_MS = 2000L;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, relative to the package, of the screens Up may lead to, in that order. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * toolbarColor is the colour taken from a header image, -1 when there is none. primaryColor
     * tints the controls; -1 asks for the toolbar theme's colour.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int primaryColor);

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /**
     * No screen here has a header image to take a swatch from, so the toolbar colour is -1 and
     * the tint is left to the theme (-1) as well. The subclass's own views are not inflated yet
     * at this point; the subclasses apply the theme tint again at the end of their onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar() is not null-checked here, so a subclass that reports a reachable
        // parent needs a theme or toolbar that gives an action bar once setContentView() has run.
        if (isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        onToolbarSwatchReady(-1, -1);
        // The Handler is bound to the looper of the thread running onCreate, the main thread, so
        // the runnable runs there about 2000 ms later even if the screen was closed in the
        // meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without this check, a screen that finished within the delay would still start
                // its ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MS);
    }

    /** The ads are loaded by the subclasses, which call this first. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        getSupportActionBar().setTitle(titleRes);
    }

    /**
     * Called by the subclasses after they inflated their own menu. The menu is shown as it is;
     * isDetail (true from detail screens) changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return true;
    }

    /**
     * Up goes back to the parent screen: an existing instance of it is brought to the front
     * (CLEAR_TOP) and this screen finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled here even when isParentReachable() is false; only a null parent lets
            // the press fall through to the default handling below.
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent that Up can lead to. */
    public static class ParentChecker {

        /**
         * True when getParentClassNamesArray() names a class of the app and not the activity
         * itself. The style argument ("material") names the look of the Up button; there is only
         * one here, so it does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent((AndromoActivity) activity) != null;
        }

        /**
         * The first listed class that exists, or null. A screen the list names is itself one of
         * the top-level screens, whose own parent is not part of the app, so it has none.
         */
        static Class<?> findParent(AndromoActivity activity) {
            Class<?> parent = null;
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                // This is checked for every name, even after a parent was found. For the list
                // {"Main", "Detail"} read from the Detail screen, Main loads first, then Detail
                // matches the screen itself, and the result is null.
                if (className.equals(activity.getClass().getName()))
                    return null;
                try {
                    // Only the first name that loads is kept, but the later names are still walked
                    // for the self-check above.
                    if (parent == null)
                        parent = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // Not a class of this app: the next name is tried.
                }
            }
            return parent;
        }
    }
}
