/*
 * Plays a playlist through one MediaPlayer held in static fields, so activities can read the
 * player, playlist and index directly as well as through the binder. A start command loads the
 * playlist, index and mode from intent extras and posts the foreground notification. It then
 * builds a fresh player and prepares the chosen URL asynchronously; the prepared listener starts
 * playback and records the duration. Completion, changeTrack and the next/previous buttons pick an
 * index, compute its URL, broadcast it, rebuild the player and refresh notification id 5.
 * Notification buttons send package-scoped broadcasts to a receiver registered in onCreate and
 * unregistered in onDestroy.
 */
package com.brisania.mystyle.exo.superjunior.twice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * The fully qualified class name; the completion and NOTIFY_ action strings are built on it,
     * while the start and change actions are bare strings.
     */
    public static final String INTENT_BASE_NAME = PlayerService.class.getName();
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * Null until the first start command and again after release or onDestroy; pausePlay,
     * seekPosition and currentPositions dereference it unchecked, so they need a running player.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Index into songArray; next and completion wrap from the last index to 0, previous wraps from
     * 0 to the last index.
     */
    public static int currentSelected;
    /**
     * Spaces in the stored URL become %20, so "a b.mp3" is played as "a%20b.mp3"; in "offline"
     * mode the stored value is used unchanged.
     */
    public static String track_url_start;
    /**
     * Mode taken from the ACTIVITY extra and compared with "main" and "offline"; equals is called
     * on it, so it must be non-null before changeTrack or onCompletion runs.
     */
    public static String currentActivity;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static String trackID;
    /**
     * Created by noti and reused to rebuild the notification with a new title; the receiver's
     * branches use it unchecked, and their broadcasts come from buttons that noti wires up.
     */
    NotificationCompat.Builder notificationBuilder;
    RemoteViews contentView;
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    /**
     * Returned from onBind so bound clients can call getService and reach this instance's methods.
     */
    final IBinder mBinder = new PlayerBinder();
    /**
     * Milliseconds, written only once a new player is prepared, so until then it still holds the
     * previous track's length, or 0 before any track.
     */
    public static int duration = 0;

    @Override
    public void onPrepared(final MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Expects extras SONGS (a serialized ArrayList of tracks), SELECTED (defaults to 0) and
        // ACTIVITY; SELECTED must be a valid index into that list.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED",0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops any earlier foreground notification before noti posts a new one for this playlist.
        stopForeground(true);
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        // ACTION_PLAY_START carries only the chosen index as SELECT.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        noti(songArray, currentSelected);
        // The old player is stopped if playing and released before a new one replaces it, so two
        // players never hold audio at once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        // getDuration is read here, after preparation, because an unprepared
                        // player has no duration to report.
                        duration = mediaPlayer.getDuration();
                    }
                });
            } catch (final Exception e) {

            }
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent, which
        // getExtras above could not handle.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback at the current position, then shows pausse on the preview button when
     * playback resumed and playys when it paused; the button is skipped when null.
     */
    public void pauseTrack(){
        if (mediaPlayer != null) {
            if (pausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                Drawable drawable;
                // The themed getDrawable overload exists from API 21; older devices use the
                // deprecated one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    //noinspection deprecation
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            } else {
                Resources res = getResources();
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    //noinspection deprecation
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Same rebuild as onStartCommand, but without reposting the notification and with the chosen
     * index broadcast as ACTION_PLAY_CHANGE.
     */
    public void changeTrack(int position){
        currentSelected = position;
        // In "main" mode the requested position is thrown away and a random index is played. The
        // broadcast below sends that index as SELECT.
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        // Mirrors onStartCommand's rule: raw URL in "offline" mode, spaces encoded as %20
        // otherwise.
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        // Besides SELECT, the change broadcast carries the track id and lyrics so listeners need
        // not look them up in songArray.
        intent.putExtra("TRACKID",songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        // The old player is stopped and released before the reference is replaced; otherwise it
        // would keep its native resources and could keep playing.
        if (PlayerService.mediaPlayer != null) {
            PlayerService.mediaPlayer.stop();
            PlayerService.mediaPlayer.release();
            PlayerService.mediaPlayer = null;
        }
        PlayerService.mediaPlayer = new MediaPlayer();
        // Each new player gets this service as completion listener, so the playlist keeps
        // advancing track after track.
        PlayerService.mediaPlayer.setOnCompletionListener(this);
        PlayerService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!PlayerService.mediaPlayer.isPlaying()) {
            try {
                PlayerService.mediaPlayer.setDataSource(PlayerService.track_url_start);
                PlayerService.mediaPlayer.prepareAsync();
                PlayerService.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                    }
                });
            } catch (final Exception e) {

            }
        }
        // notificationBuilder stays null until noti has run. Reusing id 5 updates the existing
        // foreground notification instead of adding a second one.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, PlayerService.songArray.get(PlayerService.currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns true when playback was started and false when it was paused; seeking to the passed
     * position first lets pauseTrack resume exactly where it stopped.
     */
    public boolean pausePlay(int position){
        boolean play = false;
        if (mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            play = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            play = true;
        }
        return play;
    }

    /**
     * Always starts playback after seeking, so seeking while paused also resumes.
     */
    public void seekPosition(int position){
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Reads the cached field rather than the player, so it is safe while preparation is still
     * running but may be the previous track's value.
     */
    public int maxDurations(){
        return duration;
    }

    public int currentPositions(){
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advances with wraparound, e.g. with 4 tracks index 3 becomes 0, then applies the same "main"
     * random pick as changeTrack.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            ++currentSelected;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        // ACTION_PLAY_COMPLETED carries SELECT and TRACKID but, unlike the change broadcast, no
        // lyrics.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID",songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        if (PlayerService.mediaPlayer != null) {
            PlayerService.mediaPlayer.stop();
            PlayerService.mediaPlayer.release();
            PlayerService.mediaPlayer = null;
        }
        PlayerService.mediaPlayer = new MediaPlayer();
        PlayerService.mediaPlayer.setOnCompletionListener(this);
        PlayerService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!PlayerService.mediaPlayer.isPlaying()) {
            try {
                PlayerService.mediaPlayer.setDataSource(PlayerService.track_url_start);
                PlayerService.mediaPlayer.prepareAsync();
                PlayerService.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                    }
                });
            } catch (final Exception e) {

            }
        }
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, PlayerService.songArray.get(PlayerService.currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Stops only a playing player, then releases it and clears the shared reference so later code
     * sees null.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // playerReceiver was registered in onCreate; unregistering it here stops notification
        // broadcasts reaching a destroyed service.
        if (playerReceiver != null){
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for the five notification actions; each button's PendingIntent targets one of
        // them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending to this
        // receiver; the buttons still work because their PendingIntents are sent on this app's
        // behalf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, intentFilter);
        }
    }

    /**
     * Builds the foreground notification for the track at position; tapping it opens
     * PreviewActivity with SELECT, LYRICS and a NOTI marker extra.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int position) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT",position);
        intent.putExtra("LYRICS", searchArray.get(position).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap always opens the most recently posted track.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Custom small layout; its title and button visibility are later changed through
        // notificationBuilder.getContentView().
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());
        setListeners(contentView);
        // Id 5 is the one id every later update reuses, so the notification is replaced rather
        // than duplicated.
        startForeground(5, notificationBuilder.build());
    }

    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Wires each button in the custom layout to a broadcast PendingIntent; all use request code 0
     * but distinct actions, and since intent matching compares actions they stay five separate
     * PendingIntents.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            // setPackage limits delivery to this app's receivers.
            previous.setPackage(getPackageName());
            PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntentPrevious);
            Intent close = new Intent(NOTIFY_CLOSE);
            close.setPackage(getPackageName());
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntentClose);
            Intent pause = new Intent(NOTIFY_PAUSE);
            pause.setPackage(getPackageName());
            PendingIntent pendingIntentPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntentPause);
            Intent next = new Intent(NOTIFY_NEXT);
            next.setPackage(getPackageName());
            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntentNext);
            Intent play = new Intent(NOTIFY_PLAY);
            play.setPackage(getPackageName());
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntentPlay);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles the notification buttons; the service's notification fields and methods are reached
     * through PlayerService.this.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Play and pause both call pauseTrack, which toggles whatever state the player is in;
            // the branch only decides which of the two buttons stays visible.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                PlayerService.this.notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                PlayerService.this.notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                PlayerService.this.notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        PlayerService.songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, PlayerService.this.notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                PlayerService.this.notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                PlayerService.this.notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                PlayerService.this.notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        PlayerService.songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, PlayerService.this.notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps from the last index to 0; changeTrack may still replace the index with a
                // random one in "main" mode.
                if (currentSelected == songArray.size()-1){
                    currentSelected = 0;
                }else {
                    ++currentSelected;
                }
                changeTrack(currentSelected);
                PlayerService.this.notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        PlayerService.songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, PlayerService.this.notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process at once, so onDestroy does not run and the player and
                // receiver are not cleaned up first.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Wrap around to the last track when going back from the first one
                if (currentSelected <= 0){
                    currentSelected = songArray.size()-1;
                }else {
                    --currentSelected;
                }
                changeTrack(currentSelected);
                PlayerService.this.notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        PlayerService.songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, PlayerService.this.notificationBuilder.build());
            }
        }
    };

}
