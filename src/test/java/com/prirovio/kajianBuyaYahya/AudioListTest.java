/*
 * Tests the audio list screen as Android would start it: opening, refreshing, tapping and
 * long-pressing rows, theme tinting and Up navigation. openList builds the activity through its
 * lifecycle and then calls runManager. runManager runs the playlist manager synchronously on each
 * intent the screen started, recording the action in handled. layOut then measures and lays out
 * the window at a fixed 480 by 800, so the RecyclerView attaches row views that can be read. Every
 * test begins with Host.prepare, which resets the services and the broadcast manager.
 */
package com.prirovio.kajianBuyaYahya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio list screen (Audio281642) as Android starts it: its base AndromoActivity, the
 * PlaylistAdapter rows, the theme tint and the Up rules of AndromoActivity.ParentChecker.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest {

    /**
     * Colours the app theme is expected to resolve as primary and accent, parsed with
     * Color.parseColor for comparison.
     */
    private static final String PRIMARY = "#3F51B5";
    private static final String ACCENT = "#FF4081";

    /** Audio281642 with its own parent list, for the ParentChecker rules. */
    public static class Probe extends Audio281642 {
        /**
         * The test sets this before setup(), so it is in place when the action bar's Up option is
         * decided during creation.
         */
        String[] names;

        @Override
        public String[] getParentClassNamesArray() {
            return names;
        }
    }

    @Before
    public void setUp() {
        Host.prepare();
    }

    @Test
    public void openingTheListShowsTitleTracksAndAnIdlePlayer() {
        Audio281642 activity = openList();

        assertEquals(activity.getString(R.string.Audio281642_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        // The rss entry is expanded into one row per episode of the bundled feed.
        assertEquals(Arrays.asList("First Clip", "Second Clip", "Live Radio", "Feed Episode One", "Feed Episode Two"),
                rowTitles(activity));
        // With nothing played yet, play is shown, pause is gone, both times read 0:00 and the
        // title is the no-track string.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
    }

    @Test
    public void refreshExpandsAgainAndTheSavedListIsReadOnTheNextStart() {
        Audio281642 activity = openList();
        // Refresh only starts the manager with the EXPAND action; peek leaves the intent queued
        // for runManager to run.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(MANAGER + "EXPAND", expand.getAction());
        runManager();
        layOut(activity);
        // Five rows again: the two clips, the radio entry and the two feed episodes.
        assertEquals(5, rowTitles(activity).size());

        // A new screen loads the list saved after the expand and expands nothing.
        handled.clear();
        Audio281642 next = openList();
        // Only the first recorded action is compared, because the new screen starts with a load.
        assertEquals(Arrays.asList(MANAGER + "LOAD"), handled.subList(0, 1));
        assertFalse(handled.contains(MANAGER + "EXPAND"));
        assertEquals(rowTitles(activity), rowTitles(next));
    }

    @Test
    public void tappingARowPlaysThatTrackAndMarksItsRow() {
        Audio281642 activity = openList();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);

        // Clicks the row at position 1, the second track.
        recycler.getChildAt(1).performClick();

        // Skips any other started services until the PLAY intent turns up.
        Intent play = nextStartedService("com.prirovio.kajianBuyaYahya.audio.action.PLAY");
        assertEquals(1, play.getIntExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", -1));
        // The service reports the new state; the rows are then redrawn with the tapped one marked.
        Intent state = new Intent("com.prirovio.kajianBuyaYahya.broadcast.STATE_CHANGED");
        state.putExtra("com.prirovio.kajianBuyaYahya.extra.STATE", "Playing");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(state);
        ShadowLooper.idleMainLooper();
        // Lays out again so the redrawn rows are bound before their activated state is read.
        layOut(activity);
        assertTrue(recycler.getChildAt(1).isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
    }

    @Test
    public void longPressOnARowBuildsItsContextMenu() {
        Audio281642 activity = openList();
        // Position 2 is the Live Radio row, whose title becomes the menu header.
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2);

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);

        assertEquals("Live Radio", menu.getHeaderTitle().toString());
        assertTrue(menu.size() > 0);
        // Each item carries the row position, which onContextItemSelected reads back.
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(2, menu.getItem(i).getItemId());
        }
    }

    @Test
    public void controlsAreTintedWithTheToolbarThemeColours() {
        // The manager is not run here, because tinting needs no rows.
        Audio281642 activity = Robolectric.buildActivity(Audio281642.class).setup().get();

        int primary = Color.parseColor(PRIMARY);
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // The total-time text takes the primary colour, like the play icon's filter.
        assertEquals(primary, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        // Shuffle is off, so its indicator takes the secondary colour: the style's accent.
        assertEquals(new PorterDuffColorFilter(Color.parseColor(ACCENT), PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void secondaryColourFallsBackToPrimaryWhenTheStyleHasNoAccent() {
        Application app = RuntimeEnvironment.getApplication();
        // A plain text appearance style defines no accent, so the fallback argument comes back
        // unchanged.
        int color = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(app, android.R.style.TextAppearance), 0xFF123456);
        assertEquals(0xFF123456, color);
    }

    @Test
    public void upLeadsToTheFirstListedScreenUnlessThisOneIsListed() {
        // activity_000_classes names the launcher screens, so the list itself has no Up.
        Audio281642 list = Robolectric.buildActivity(Audio281642.class).setup().get();
        assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        ActivityController<Probe> controller = Robolectric.buildActivity(Probe.class);
        // Probe's own class name is not in this list, so Up is shown; NoSuchScreen is skipped and
        // Podcast30936, the next entry, becomes the Up target.
        controller.get().names = new String[] {"NoSuchScreen", "Podcast30936", "Audio281642"};
        Probe probe = controller.setup().get();
        assertTrue((probe.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Pressing home starts the parent with CLEAR_TOP set and finishes this screen.
        shadowOf(probe).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(probe).getNextStartedActivity();
        assertEquals(Podcast30936.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(probe.isFinishing());
    }

    /**
     * Starts the screen and runs the playlist manager on every intent sent to it (a load that
     * finds no saved list, then the expand and the save), delivering its broadcasts in turn.
     */
    private static Audio281642 openList() {
        // setup() runs the full start sequence, so by now the screen has sent the manager its
        // first intent.
        Audio281642 activity = Robolectric.buildActivity(Audio281642.class).setup().get();
        runManager();
        layOut(activity);
        return activity;
    }

    /**
     * Prefix of the playlist manager's action strings; the test appends LOAD or EXPAND to it.
     */
    private static final String MANAGER = "com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.action.";
    /** The actions the playlist manager was run with. */
    private static final List<String> handled = new ArrayList<>();

    private static void runManager() {
        // Drains every started intent but runs only those addressed to the playlist manager, each
        // on a freshly built IntentService. Intents for other services are consumed and dropped.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (Audio281642_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                handled.add(intent.getAction());
                Robolectric.buildIntentService(Audio281642_PlaylistManager.class, intent).create().handleIntent();
                // Idling after each run delivers the manager's broadcasts, which may start the
                // next intent the loop then picks up.
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private static Intent nextStartedService(String action) {
        // Consumes started intents until one has the given action; the skipped ones are lost, and
        // null comes back if none matches.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = app.getNextStartedService();
        while (intent != null && !action.equals(intent.getAction())) {
            intent = app.getNextStartedService();
        }
        return intent;
    }

    static void layOut(Activity activity) {
        // An exact 480 by 800 measure and layout makes the RecyclerView attach views for the rows
        // that fit; an unlaid-out RecyclerView has no children.
        View root = activity.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static List<String> rowTitles(Activity activity) {
        // Casts each attached child straight to TextView and reads only attached rows, so rows
        // beyond the screen are not listed.
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
