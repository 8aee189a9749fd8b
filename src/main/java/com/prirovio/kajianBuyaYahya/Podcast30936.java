/*
 * Shows a podcast's episodes and opens the episode screen for the one tapped. On create it takes
 * the playlist held by Podcast30936_PlaylistManager, and only when there is none does it start an
 * ExpandTask. That task's result is stored back in the manager and handed to the TrackListAdapter.
 * The running task is kept in expandTask, so onDestroy can cancel it, and it is cleared once the
 * task finishes. createNotificationIntent is static and needs no instance of the activity.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

// ============================================================================
// Podcast30936 — Podcast Episode List Activity
// ============================================================================

/**
 * The podcast's episode list. The playlist is built from the podcast's resource arrays, whose rss
 * entry names the bundled feed; expanding it reads the feed, so it runs off the main thread. The
 * result goes to Podcast30936_PlaylistManager, where Podcast30936_Episode finds it.
 */
public class Podcast30936 extends AndromoActivity implements TrackListAdapter.TrackClickListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private TrackListAdapter adapter;
    /**
     * Non-null only while an expansion is running; onPostExecute sets it back to null.
     */
    private ExpandTask expandTask;

    /**
     * The play intent that AudioCacheService sends once a download-and-play download completes:
     * it plays track trackIndex of the playlist in the podcast player (player type 2). Each
     * request code must be fresh, or the PendingIntent of an earlier download with other extras
     * would be reused.
     */
    public static PendingIntent createNotificationIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        // The action and the component select AudioService. The track is named by playlist id and
        // index, not by the item itself, so the PendingIntent carries only those two values and
        // the player type.
        final Intent intent = new Intent("com.prirovio.kajianBuyaYahya.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 2);
        intent.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYLIST_ID", playlist.id);
        // A null or empty title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.prirovio.kajianBuyaYahya.extra.TITLE", title);
        }
        // With flags 0, an existing PendingIntent for an equal intent and the same request code is
        // returned as it is, old extras included.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast30936_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the activities that may act as this screen's parent.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast30936.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A playlist the manager already holds is shown as it is, so coming back to this screen does
     * not read the feed again.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Podcast30936_activity_title);
        // Null the first time in a process, since the manager is static and only ExpandTask sets
        // it here.
        final Playlist playlist = Podcast30936_PlaylistManager.getCurrentPlaylist();
        // No context-menu listener is passed, so the rows get no long-press menu.
        this.adapter = new TrackListAdapter(this, null, playlist);
        final RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.adapter);
        // Only when nothing is held yet; otherwise the adapter already shows the stored list.
        if (playlist == null) {
            this.expandTask = new ExpandTask();
            this.expandTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        if (this.expandTask != null) {
            // cancel(true) interrupts a running doInBackground, and onPostExecute then never runs.
            // The manager stays empty, so the next onCreate starts a new expansion.
            this.expandTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClicked(final int position) {
        if (position < 0) {
            return;
        }
        // Only the index travels in the intent. A tappable row exists only once the adapter has a
        // playlist, and onPostExecute stores that playlist in the manager before handing it to the
        // adapter.
        final Intent intent = new Intent(this, Podcast30936_Episode.class);
        intent.putExtra("TRACK_INDEX", position);
        this.startActivity(intent);
        this.getActivityTitleForAnalytics();
    }

    /**
     * A toolbar colour of -1 means no swatch. The list has no controls to colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int tintColor) {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.podcast_list);
    }

    /**
     * Builds the playlist from the resource arrays and expands its feed entries. The arrays are
     * read on the main thread, the feed on the worker. Cancelled in onDestroy, so a result never
     * reaches a destroyed screen.
     */
    final class ExpandTask extends AsyncTask<Void, Void, Playlist> {
        private final Playlist.PlaylistBuilder builder;
        private final String[] files;
        private final String[] titles;
        private final String[] descriptions;
        private final String[] types;

        /**
         * A task is created for each expansion, since an AsyncTask can be executed only once.
         */
        ExpandTask() {
            final Resources resources = Podcast30936.this.getResources();
            this.files = resources.getStringArray(R.array.Podcast30936_track_files);
            this.titles = resources.getStringArray(R.array.Podcast30936_track_titles);
            this.descriptions = resources.getStringArray(R.array.Podcast30936_track_descriptions);
            this.types = resources.getStringArray(R.array.Podcast30936_track_types);
            // The folder is the id's part before the '/', so the feed is read from the
            // Podcast30936 asset folder. The class name lets Podcast30936_Episode adopt this
            // playlist from the audio service.
            this.builder = new Playlist.PlaylistBuilder(Podcast30936.this.getApplicationContext());
            this.builder.id = "Podcast30936/playlist_0";
            this.builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            this.builder.activityName = Podcast30936.this.getClass().getName();
        }

        @Override
        protected Playlist doInBackground(final Void... params) {
            // withEntries hands the four arrays to the builder, and build() yields the playlist
            // that onPostExecute receives.
            return this.builder.withEntries(this.files, this.titles, this.descriptions, this.types).build();
        }

        @Override
        protected void onPostExecute(final Playlist playlist) {
            // Stored in the manager before the adapter shows it, so an episode screen opened from
            // the refreshed list finds this same playlist.
            Podcast30936_PlaylistManager.setCurrentPlaylist(playlist);
            Podcast30936.this.adapter.setPlaylist(playlist);
            // Cleared so that onDestroy does not cancel a task that has already finished.
            Podcast30936.this.expandTask = null;
        }
    }
}
