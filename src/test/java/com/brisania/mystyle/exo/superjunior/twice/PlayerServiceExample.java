/*
 * Drives the player end to end on the JVM. It builds the track list from a text file and starts
 * the service with it. It then replays a comma-separated list of steps; each step is either a
 * broadcast matching a notification button or an advance of the simulated clock to the current
 * track's end. After every step, print drains the main looper and reports the shared static state
 * of PlayerService beside the song name shown in the last foreground notification. The console
 * therefore shows both what the service holds and what the user would see.
 */
package com.brisania.mystyle.exo.superjunior.twice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The app's start: runs PlayerService under Robolectric, which stands in for the phone, on the
 * user's track list (-Dtracks, lines of id|name|url|lyrics) in the given mode (-Dmode), presses the
 * notification's buttons named in -Dpress (next, previous, pause, play; end plays the track to its
 * end) and prints what plays after each step. The command is in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    @Test
    public void run() throws Exception {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tracks")))) {
            // The limit of 4 keeps any further '|' inside the lyrics field; a line with fewer than
            // four fields, an empty line included, makes field[1] or a later index throw
            // ArrayIndexOutOfBoundsException.
            String[] field = line.split("\\|", 4);
            songs.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
        }
        // The device's part: every track is three minutes long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs)
                .putExtra("SELECTED", 0)
                .putExtra("ACTIVITY", System.getProperty("mode", "online"));
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        print("start", service);
        // When -Dpress is absent, splitting the empty string yields one empty step, which sends
        // nothing but still prints a line.
        for (String press : System.getProperty("press", "").split(",")) {
            if (press.equals("end")) {
                MediaPlayer player = PlayerService.mediaPlayer;
                // Advancing the looper by duration minus position, e.g. 180000 - 6000 = 174000 ms,
                // lets the simulated player reach its end and fire completion.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration() - player.getCurrentPosition()));
            } else if (!press.isEmpty()) {
                // The notification's button: PlayerService.NOTIFY_NEXT, NOTIFY_PAUSE and so on.
                app.sendBroadcast(new Intent(PlayerService.INTENT_BASE_NAME + "musicplayer." + press).setPackage(app.getPackageName()));
            }
            print(press, service);
        }
    }

    private static void print(String step, PlayerService service) {
        // Idling first runs the broadcasts and callbacks queued by the last step, so the printed
        // state reflects that step.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        TextView songName = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.player_song_name);
        System.out.printf("%-8s #%d %s | %s | %s | notification: %s%n", step, PlayerService.currentSelected,
                PlayerService.songArray.get(PlayerService.currentSelected).getTrackName(), PlayerService.track_url_start,
                PlayerService.mediaPlayer.isPlaying() ? "playing" : "paused", songName.getText());
    }
}
