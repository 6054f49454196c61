/*
 * Plays one video full screen with a seek bar, elapsed and total time, play/pause and
 * previous/next controls that step through a list of videos. The video and its list come from
 * serialized intent extras or, when the intent carries a data URI, from a one-item list built by
 * looking the path up in the MediaStore; onNewIntent and onResume repeat that lookup for a URI
 * delivered later. goToVideo reads the duration, sets up the seek bar and starts playback, then
 * playVideo polls the position every 100 ms on the shared handler while the video plays. Tapping
 * the control layer toggles the controls and system bars, and a delayed call hides them six
 * seconds after creation.
 */
package com.fenvotor.iwp.wpvideoplayer;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenvotor.iwp.wpvideoplayer.model.Folder;
import com.fenvotor.iwp.wpvideoplayer.model.Video;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoActivity extends AppCompatActivity {

    /**
     * The video now loaded; next, previous and a newly delivered URI replace it before goToVideo
     * runs.
     */
    private Video video;
    /**
     * The list that next and previous walk through; indexVideo is the position of video in its
     * list.
     */
    private Folder folder;
    private TextView timerTextView;
    private TextView titleTextView;
    private TextView timeDurationTextView;
    private ImageButton playButton, nextButton, prevButton;
    private SeekBar seekBar;
    private VideoView videoView;
    /**
     * Total length in milliseconds read from metadata and used as the seek bar maximum; zero when
     * it can't be read.
     */
    private int duration;
    /**
     * Next and previous undo any step that leaves the range 0 to size minus one, so the index
     * stays valid for the list.
     */
    private int indexVideo;
    /**
     * Shared by the playVideo polling chain, so onDestroy and onBackPressed can remove the pending
     * callback from it.
     */
    private Handler handler;
    private ConstraintLayout controlLayout;
    /**
     * True while the controls are faded out and disabled; hideControl checks it, so calling it
     * again does nothing.
     */
    private boolean hideControl;
    /**
     * Holds the most recently posted polling callback, which is the one removeCallbacks cancels.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        handler = new Handler();
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Extras from the launching screen; when a data URI is present, the branch below replaces
        // both.
        video = (Video) getIntent().getSerializableExtra("video");
        folder = (Folder) getIntent().getSerializableExtra("folder");
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            // The MediaStore row whose DATA column matches the URI path is used only to supply the
            // title.
            Cursor cursor =
                    managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                            MediaStore.Video.Media.DATA + "  like  ?",
                            new String[]{String.valueOf(uri.getPath())}, null);

            // Either way a one-item folder is built; only the title differs, and it is empty when
            // no row matches.
            if (cursor != null && cursor.moveToFirst()) {
                int titleColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                video = new Video();
                video.setFilePath(uri.getPath());
                video.setTitle(cursor.getString(titleColumnIndex));
                folder = new Folder();
                folder.setVideoArrayList(new ArrayList<Video>());
                folder.getVideoArrayList().add(video);
            } else {
                video = new Video();
                video.setFilePath(uri.getPath());
                video.setTitle("");
                folder = new Folder();
                folder.setVideoArrayList(new ArrayList<Video>());
                folder.getVideoArrayList().add(video);
            }
            // The URI is handled here, so onResume doesn't load the video again.
            setIntent(new Intent());
        }
        // Finds the video's position by file path; with duplicate paths the last match wins, and
        // with no match indexVideo stays 0.
        for (int i = 0; i < folder.getVideoArrayList().size(); i++) {
            Video v = folder.getVideoArrayList().get(i);
            if (v.getFilePath().equals(video.getFilePath())) {
                indexVideo = i;
            }
        }

        controlLayout = (ConstraintLayout) findViewById(R.id.controlLayout);
        videoView = (VideoView) findViewById(R.id.videoView);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        timeDurationTextView = (TextView) findViewById(R.id.timeDurationTextView);
        playButton = (ImageButton) findViewById(R.id.vPlayButton);
        nextButton = (ImageButton) findViewById(R.id.vNextButton);
        prevButton = (ImageButton) findViewById(R.id.vPrevButton);
        timerTextView = (TextView) findViewById(R.id.timerTextView);
        titleTextView = (TextView) findViewById(R.id.titleTextView);

        // The fade-in takes 900 ms, and setFillAfter keeps the final alpha after it ends, so the
        // layer stays visible.
        controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hideControl) {
                    showSystemUI();
                    hideControl = false;
                    seekBar.setEnabled(true);
                    playButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(900);
                    alphaAnimation.setFillAfter(true);
                    controlLayout.startAnimation(alphaAnimation);
                } else {
                    hideControl();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // playVideo sets the progress in code, which also fires this listener with
                // fromUser false; only drags seek. Progress is in milliseconds, since the maximum
                // is the duration.
                if (fromUser) {
                    timerTextView.setText(getDuration(progress));
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Starts with the pause icon, as goToVideo starts playback.
        playButton.setImageResource(R.drawable.v_pause_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.v_play_button);
                } else {
                    // playVideo is called again because polling stops once the video is paused.
                    videoView.start();
                    playVideo();
                    playButton.setImageResource(R.drawable.v_pause_button);
                }
            }
        });

        // A one-shot hide six seconds after creation, whether or not the controls were shown again
        // meanwhile.
        Handler hideControlHandler = new Handler();
        hideControlHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControl();
            }
        }, 6000);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with three videos at index 2, the index becomes 3, fails the check, and
                // is set back to 2 before the toast.
                indexVideo++;
                if (indexVideo < folder.getVideoArrayList().size()) {
                    video = folder.getVideoArrayList().get(indexVideo);
                    goToVideo();
                } else {
                    indexVideo--;
                    Toast.makeText(VideoActivity.this, "Это последние видео в папке.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: at index 0 the index becomes -1, fails the check, and is set back to 0
                // before the toast.
                indexVideo--;
                if (indexVideo >= 0) {
                    video = folder.getVideoArrayList().get(indexVideo);
                    goToVideo();
                } else {
                    indexVideo++;
                    Toast.makeText(VideoActivity.this, "Это первое видео в папке.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Runs after all listeners are set, so the controls work as soon as playback starts.
        goToVideo();
    }

    /**
     * The new intent is stored so that onResume, which follows, reads its data URI and switches
     * videos. onResume then drops the URI, so a later resume keeps playing where it was.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Only a URI from onNewIntent is left here, as onCreate drops its own. The one-item folder
        // is then played from its start.
        if (uri != null) {
            Cursor cursor =
                    managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                            MediaStore.Video.Media.DATA + "  like  ?",
                            new String[]{String.valueOf(uri.getPath())}, null);

            if (cursor != null && cursor.moveToFirst()) {
                int titleColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                video = new Video();
                video.setFilePath(uri.getPath());
                video.setTitle(cursor.getString(titleColumnIndex));
                folder = new Folder();
                folder.setVideoArrayList(new ArrayList<Video>());
                folder.getVideoArrayList().add(video);
            } else {
                video = new Video();
                video.setFilePath(uri.getPath());
                video.setTitle("");
                folder = new Folder();
                folder.setVideoArrayList(new ArrayList<Video>());
                folder.getVideoArrayList().add(video);
            }
            // The new list holds one video, so it sits at index 0.
            indexVideo = 0;
            setIntent(new Intent());
            goToVideo();
        }
    }

    /**
     * Loads video into the player and starts it. The duration comes from the platform retriever on
     * KitKat and later and from the FFmpeg-based one otherwise. The first playVideo poll is
     * delayed 1100 ms; if the view isn't playing by then, playVideo posts no further poll, so
     * polling stays off until play is tapped.
     */
    private void goToVideo() {
        titleTextView.setText(video.getTitle());
        String time = "0";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                // The platform retriever takes a Context and a URI parsed from the path; the
                // FFmpeg one below takes the path string.
                metaRetriever.setDataSource(this, Uri.parse(video.getFilePath()));
                time = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (Exception e) {
            }
            // Release has its own try, so a failure there is ignored too and the duration already
            // read is kept.
            try { metaRetriever.release(); } catch (Exception e) { }
        } else {
            FFmpegMediaMetadataRetriever metaRetriever = new FFmpegMediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(video.getFilePath());
                time = metaRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            metaRetriever.release();
        }
        // If either retriever throws or the file has no duration, duration, the seek bar maximum
        // and the shown total all become zero. The value is in milliseconds and is narrowed to int
        // to match the SeekBar range.
        duration = time == null ? 0 : (int) Long.parseLong(time);
        timeDurationTextView.setText(getDuration(duration));
        seekBar.setMax(duration);
        Uri uri = Uri.parse(video.getFilePath());
        videoView.setVideoURI(uri);
        playButton.setImageResource(R.drawable.v_pause_button);
        videoView.start();
        Handler playVideoHandler = new Handler();
        playVideoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playVideo();
            }
        }, 1100);
    }

    /**
     * Disables the controls so taps on the faded buttons do nothing; the fade-out keeps alpha zero
     * after it ends, and a tap on the layer calls the listener that shows them again.
     */
    private void hideControl() {
        if (!hideControl) {
            hideSystemUI();
            hideControl = true;
            seekBar.setEnabled(false);
            playButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(900);
            alphaAnimation.setFillAfter(true);
            controlLayout.startAnimation(alphaAnimation);
        }
    }

    /**
     * Copies the current position into the seek bar and elapsed time. While playing it posts
     * itself again in 100 ms, so the chain runs until playback stops. Example: duration 60000 and
     * position 59975 give 60005, at least 60000, so the video rewinds to 0 and pauses; the poll
     * already posted then finds it paused and sets the play icon.
     */
    private void playVideo() {
        seekBar.setProgress(videoView.getCurrentPosition());
        timerTextView.setText(getDuration(videoView.getCurrentPosition()));
        if (videoView.isPlaying()) {
            playButton.setImageResource(R.drawable.v_pause_button);
            runnable = new Runnable() {
                @Override
                public void run() {
                    playVideo();
                }
            };
            handler.postDelayed(runnable, 100);
            if ((videoView.getCurrentPosition() + 30) >= videoView.getDuration()) {
                playButton.setImageResource(R.drawable.v_play_button);
                videoView.seekTo(0);
                videoView.pause();
            }
        } else {
            // VideoView reports a positive duration only once the media is ready, so the play icon
            // isn't set before playback begins.
            if (videoView.getDuration() > 0) {
                playButton.setImageResource(R.drawable.v_play_button);
            }
        }
    }

    /**
     * Immersive flags hide the status and navigation bars; the layout flags keep the layout from
     * moving when the bars appear or disappear.
     */
    private void hideSystemUI() {
        controlLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Lets the navigation bar show again while the status bar stays hidden.
     */
    private void showSystemUI() {
        controlLayout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending poll stops playVideo from touching the views after the activity is
        // gone.
        videoView.pause();
        handler.removeCallbacks(runnable);
        System.out.println("VVVVVVD");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has started finishing the activity; the polling callback
        // is removed as well.
        videoView.stopPlayback();
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume restarts playback only when a new URI has arrived; otherwise the video stays
        // paused until play is tapped.
        videoView.pause();
    }

    /**
     * Formats milliseconds as zero-padded hours, minutes and seconds. Example: 3725000 gives 5
     * seconds, 62 minutes and 1 hour; 60 minutes come off for the hour, so the result is
     * "01:02:05". Hours from 100 up print with more digits.
     */
    private String getDuration(long milliseconds) {
        long sec = (milliseconds / 1000) % 60;
        long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long hour = TimeUnit.MILLISECONDS.toHours(milliseconds);

        if (hour > 0) {
            min = min - TimeUnit.HOURS.toMinutes(hour);
        }

        String min_c;

        if (min < 10) {
            min_c = String.format("0%d", min);
        } else {
            min_c = String.format("%d", min);
        }

        String sec_c;

        if (sec < 10) {
            sec_c = String.format("0%d", sec);
        } else {
            sec_c = String.format("%d", sec);
        }

        String hour_c;

        if (hour < 10) {
            hour_c = String.format("0%d", hour);
        } else {
            hour_c = String.format("%d", hour);
        }

        return String.format("%s:%s:%s", hour_c, min_c, sec_c);
    }
}
