/*
 * The player is prepared synchronously and started at once. A handler loop refreshes the seek bar
 * and time every 200 ms for as long as player is non-null. The seek bar's range is the duration in
 * milliseconds, so its progress is the playback position itself. onDestroy stops the loop and
 * releases the player.
 */
package com.dranozo.android.phone.utils;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.BaseActivity;

import java.util.Locale;

/**
 * Plays a thing's voice recording in a small dialog window: title, play/pause, a seek bar and the
 * time. Extras "title" and "path" (the .wav file). Closes when playback ends or cannot start.
 */
public class MediaPlayActivity extends BaseActivity {
    private MediaPlayer player;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView timeText;
    /**
     * Created with no looper argument, so it runs on the thread that created the activity, the UI
     * thread; the progress updates run there too.
     */
    private final Handler handler = new Handler();

    /**
     * Reschedules itself after each update; it stops once player is null.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                showProgress();
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_play_activity);
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.tv_title)).setText(extras.getString("title"));
        playButton = (ImageView) findViewById(R.id.iv_play);
        seekBar = (SeekBar) findViewById(R.id.sb_progress);
        timeText = (TextView) findViewById(R.id.tv_time);

        player = new MediaPlayer();
        try {
            player.setDataSource(extras.getString("path"));
            // Blocks until the file is ready. If it fails, the activity finishes before any
            // listener is set, and the unprepared player is still released in onDestroy.
            player.prepare();
        } catch (Exception e) {
            Log.e("MediaPlayActivity", "play: " + e.getMessage());
            finish();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // The range is in milliseconds, the same unit as getCurrentPosition and seekTo.
        seekBar.setMax(player.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only seeks for drags; without the fromUser check, the setProgress calls from
                // showProgress would seek the player as well.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    showProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                showPlayState();
            }
        });
        player.start();
        showPlayState();
        // Posted once, not delayed, so the time shows at once; the runnable keeps itself going
        // from then on.
        handler.post(progressRunnable);
    }

    private void showPlayState() {
        playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void showProgress() {
        int position = player.getCurrentPosition();
        seekBar.setProgress(position);
        timeText.setText(formatTime(position) + " / " + formatTime(player.getDuration()));
    }

    private static String formatTime(int millis) {
        // Truncates to whole seconds, and minutes are not capped at 59: 75300 ms gives "1:15", and
        // 3725000 ms gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop is removed and player set to null, so no pending update touches a released
        // player.
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
