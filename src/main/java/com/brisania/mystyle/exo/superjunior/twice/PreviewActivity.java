/*
 * Screen that shows the lyrics from the launching Intent's LYRICS extra and turns taps on its
 * play/pause button into calls on a bound PlayerService. onCreate inflates the layout, publishes
 * the button in a static field, binds to the service and then installs the click handler.
 * onDestroy unbinds and clears the static field, so the static reference lasts only as long as
 * this screen.
 */
package com.brisania.mystyle.exo.superjunior.twice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Opened from the notification: shows the lyrics of the playing track and toggles playback through
 * the bound PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * Set while this screen is open; PlayerService.pauseTrack swaps its image.
     */
    public static ImageButton playPauseButton;
    PlayerService playerService;

    /**
     * Stores the service that the binder hands over once the connection completes, and drops it
     * when the connection is lost; the click handler reads this field.
     */
    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = findViewById(R.id.preview_play_pause);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        // Flags 0: only connects to the service that is already playing.
        bindService(new Intent(this, PlayerService.class), connection, 0);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.pauseTrack();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
