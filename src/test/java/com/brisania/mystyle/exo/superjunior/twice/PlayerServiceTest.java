/*
 * Unit tests for PlayerService under Robolectric; each test starts the service on a fixed
 * three-track list and checks the simulated MediaPlayer, the broadcasts the service sends and the
 * content of its foreground notification. Helpers build the start Intent, press notification
 * buttons by broadcasting their actions, and render the notification's RemoteViews into a real
 * View. Another helper searches sent broadcasts newest first. PlayerService keeps its player, list
 * and position in static fields, so tearDown resets them after every test to stop state leaking
 * between tests.
 */
package com.brisania.mystyle.exo.superjunior.twice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first and third paths contain spaces, which lets the tests tell apart online mode, where
     * a space reaches the player as %20, from offline mode, where the path is used unchanged.
     */
    private final ArrayList<ItemListTrack> tracks = new ArrayList<>(Arrays.asList(
            new ItemListTrack("t0", "First", "http://music.test/first song.mp3", "la la"),
            new ItemListTrack("t1", "Second", "http://music.test/second.mp3", "do re mi"),
            new ItemListTrack("t2", "Third", "/sdcard/third song.mp3", "mi fa")));

    @Before
    public void setUp() {
        // The device's part: every track is 180 s long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    @After
    public void tearDown() {
        // Static fields survive across tests in the same JVM, so every field a test can change is
        // put back to its empty value here.
        PlayerService.mediaPlayer = null;
        PlayerService.songArray = new ArrayList<>();
        PlayerService.currentSelected = PlayerService.duration = 0;
        PlayerService.currentActivity = PlayerService.track_url_start = PlayerService.trackID = null;
        PreviewActivity.playPauseButton = null;
    }

    private Intent start(int selected, String activity) {
        return new Intent(app, PlayerService.class)
                .putExtra("SONGS", tracks)
                .putExtra("SELECTED", selected)
                .putExtra("ACTIVITY", activity);
    }

    /**
     * The service is started once with start id 1; idling the main looper afterwards lets posted
     * work and broadcasts run before any assertion.
     */
    private ServiceController<PlayerService> startService(int selected, String activity) {
        ServiceController<PlayerService> controller =
                Robolectric.buildService(PlayerService.class, start(selected, activity)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void press(String action) {
        // setPackage limits delivery to this app, and the idle lets the registered receiver handle
        // the broadcast before the caller checks anything.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View shownView(PlayerService service) {
        // Inflates the RemoteViews of the last foreground notification into a fresh view tree, so
        // tests read what the notification actually shows.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String shownSongName(PlayerService service) {
        return ((TextView) shownView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private void assertPlaying(String url) {
        // Converting the expected string with DataSource.toDataSource gives the same kind of key
        // the shadow records, so the comparison is exact, including %20 versus a space.
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertEquals(State.STARTED, shadowOf(PlayerService.mediaPlayer).getState());
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so that, when several broadcasts share one action, the most recent one
        // is returned; finding none fails the test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void startPlaysSelectedTrackInForeground() {
        PlayerService service = startService(0, "online").get();

        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        // The service must run in the foreground under notification id 5.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("First", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("First", shownSongName(service));
        assertEquals(PreviewActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // In online mode the space in the first path reaches the player as %20.
        assertPlaying("http://music.test/first%20song.mp3");
        assertEquals(180000, service.maxDurations());
    }

    @Test
    public void secondStartReleasesTheFirstPlayer() {
        ServiceController<PlayerService> controller = startService(0, "online");
        MediaPlayer first = PlayerService.mediaPlayer;
        // Start id 2 delivers a second start command to the same service instance.
        controller.withIntent(start(1, "online")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // END means the earlier player was released, not only stopped.
        assertEquals(State.END, shadowOf(first).getState());
        assertPlaying("http://music.test/second.mp3");
    }

    @Test
    public void refusedUrlDoesNotStopTheService() {
        // The shadow throws IOException when the first location is set as the data source; the
        // test checks that the next button still plays the second track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://music.test/first%20song.mp3"), new IOException("refused"));
        startService(0, "online");
        press(PlayerService.NOTIFY_NEXT);

        assertPlaying("http://music.test/second.mp3");
    }

    @Test
    public void notificationPauseAndPlayToggleThePlayerAndSwapButtons() {
        PlayerService service = startService(0, "online").get();
        press(PlayerService.NOTIFY_PAUSE);
        assertEquals(State.PAUSED, shadowOf(PlayerService.mediaPlayer).getState());
        assertEquals(View.VISIBLE, shownView(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, shownView(service).findViewById(R.id.player_pause).getVisibility());

        press(PlayerService.NOTIFY_PLAY);
        assertEquals(State.STARTED, shadowOf(PlayerService.mediaPlayer).getState());
        assertEquals(View.GONE, shownView(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, shownView(service).findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void playResumesWherePaused() {
        PlayerService service = startService(2, "online").get();
        // Six simulated seconds pass while playing, so the position is 6000 ms. The two toggles
        // pause and then resume, and resuming must keep that position rather than restart from
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        service.pauseTrack();
        service.pauseTrack();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(6000, PlayerService.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void toggleBeforeAnyTrackDoesNothing() {
        // A service created without any start command has no player, and toggling must not create
        // one.
        Robolectric.buildService(PlayerService.class).create().get().pauseTrack();

        assertNull(PlayerService.mediaPlayer);
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        // Starting at the last index makes next wrap to 0 and previous wrap back to 2; offline
        // mode keeps the space in the path.
        PlayerService service = startService(2, "offline").get();
        MediaPlayer replaced = PlayerService.mediaPlayer;
        press(PlayerService.NOTIFY_NEXT);

        assertEquals(State.END, shadowOf(replaced).getState());
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("t0", change.getStringExtra("TRACKID"));
        assertEquals("la la", change.getStringExtra("LYRICS"));
        assertEquals("First", shownSongName(service));
        assertPlaying("http://music.test/first song.mp3");

        press(PlayerService.NOTIFY_PREVIOUS);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertPlaying("/sdcard/third song.mp3");
    }

    @Test
    public void nextAfterSecondStartMovesOneTrack() {
        ServiceController<PlayerService> controller = startService(0, "online");
        // After the second start at index 1, next must move to index 2, so next counts from the
        // index of the latest start.
        controller.withIntent(start(1, "online")).startCommand(0, 2);
        press(PlayerService.NOTIFY_NEXT);

        assertEquals(2, PlayerService.currentSelected);
    }

    @Test
    public void boundClientJumpsSeeksAndReadsProgress() {
        ServiceController<PlayerService> controller = startService(0, "online");
        // onBind is called directly to get the binder a client would receive.
        PlayerService bound = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();
        bound.changeTrack(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertPlaying("http://music.test/second.mp3");

        bound.seekPosition(42000);
        shadowOf(Looper.getMainLooper()).idle();
        // After seeking to 42000 ms, the bound service reports that position and the 180000 ms
        // duration from the media info provider.
        assertEquals(42000, bound.currentPositions());
        assertEquals(180000, bound.maxDurations());
    }

    @Test
    public void mainModeChangeTrackBroadcastsThePlayedIndex() {
        PlayerService service = startService(0, "main").get();
        // Ten calls with the same argument; each broadcast must pair its SELECT index with the id
        // of the track at that index, whichever index main mode picks.
        for (int i = 0; i < 10; i++) {
            service.changeTrack(0);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            assertEquals(tracks.get(change.getIntExtra("SELECT", -1)).getTrackId(), change.getStringExtra("TRACKID"));
        }
    }

    @Test
    public void completionOfLastTrackPlaysFirst() {
        PlayerService service = startService(2, "online").get();
        // Idling 180000 ms runs the third track to its end; completion then moves to index 0 and
        // plays the first track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180000));

        Intent completed = lastBroadcast(PlayerService.class.getName() + ".ACTION_PLAY_COMPLETED");
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("t0", completed.getStringExtra("TRACKID"));
        assertPlaying("http://music.test/first%20song.mp3");
        assertEquals("First", shownSongName(service));
    }

    @Test
    public void notificationOpensPreviewWhoseButtonTogglesPlayback() {
        PlayerService service = startService(1, "online").get();
        // The notification's content intent carries the selected index and the NOTI marker, and
        // the preview screen below is launched with this same Intent.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(1, open.getIntExtra("SELECT", -1));
        assertEquals("notification", open.getStringExtra("NOTI"));
        // The phone's part: binding hands over the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(open));
        // setup takes the activity through create, start and resume, so it binds to the service
        // registered above.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("do re mi", ((TextView) activity.findViewById(R.id.preview_lyrics)).getText().toString());

        // Each click toggles playback and swaps the button image between the play and pause icons.
        PreviewActivity.playPauseButton.performClick();
        assertEquals(State.PAUSED, shadowOf(PlayerService.mediaPlayer).getState());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        PreviewActivity.playPauseButton.performClick();
        assertEquals(State.STARTED, shadowOf(PlayerService.mediaPlayer).getState());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void destroyReleasesPlayerAndUnregistersButtons() {
        ServiceController<PlayerService> controller = startService(0, "online");
        MediaPlayer player = PlayerService.mediaPlayer;
        // Destroy must null the static player, release it to END and unregister the receiver for
        // the notification buttons.
        controller.destroy();

        assertNull(PlayerService.mediaPlayer);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }
}
