/*
 * Shows the videos of one folder, received through the launching intent, as a grid of cells with a
 * title, thumbnail and duration, and opens the player activity for a tapped cell or play button.
 * onCreate wires the views and starts a background thread that runs startApp. startApp looks up
 * each of the folder's paths in the media store and, for each match, starts two more threads: one
 * loads or builds a cached thumbnail, the other reads or extracts a cached duration. Results are
 * posted back to the UI thread, which appends each video to both the list behind the adapter and
 * the folder's own video list, then redraws the grid. Pull-to-refresh clears both lists and runs
 * the same load again.
 */
package com.fenvotor.iwp.wpvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvotor.iwp.wpvideoplayer.model.Folder;
import com.fenvotor.iwp.wpvideoplayer.model.Video;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * The launching intent must carry a serializable Folder under the key "folder", because onCreate
 * reads its name straight away.
 */
public class FileActivity extends AppCompatActivity {
    private SwipeRefreshLayout swiperefresh;
    private GridView videoGridView;
    /**
     * Backing list shared by reference with the adapter. It is only changed on the UI thread: adds
     * are posted with runOnUiThread, and the refresh runnable runs on a Handler created inside a
     * UI callback.
     */
    private ArrayList<Video> videoData;
    private VideoListAdapter videoListAdapter;
    /**
     * Supplies the file paths to look up, collects the matched videos in its own video list, and
     * is forwarded whole to VideoActivity.
     */
    private Folder folder;
    private ProgressBar loadProgressBar;
    private TextView loadTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        // Portrait is forced, so a rotation does not recreate the activity and start a second
        // load.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backActivity();
            }
        });
        //初始化
        videoData=new ArrayList<>();
        folder=(Folder)getIntent().getSerializableExtra("folder");
         videoGridView = (GridView) findViewById(R.id.videoGridView);
         loadTextView = (TextView) findViewById(R.id.loadTextView);
         loadProgressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
        loadProgressBar.getIndeterminateDrawable().setColorFilter(0xffa80808, PorterDuff.Mode.MULTIPLY);
         // The adapter wraps videoData itself, so appending to videoData and calling
         // notifyDataSetChanged is enough to show a new cell.
         videoListAdapter = new VideoListAdapter(this, R.layout.video_grid_style, videoData);
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(folder.getName());
        videoGridView.setAdapter(videoListAdapter);
        videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position indexes videoData directly, because the adapter holds that
                // same list.
                Video video = videoData.get(i);

                toVideoActivity(video);
            }
        });

        // The media store queries and per-video work run off the UI thread, and every view change
        // is posted back.
        Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
        thread.start();



        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The listener runs on the UI thread, so this Handler posts to the main
                        // looper and the runnable may touch views and videoData directly.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swiperefresh.setRefreshing(false);
                                // Both lists are emptied before the reload; otherwise every video
                                // would be added a second time.
                                videoData.clear();
                                folder.getVideoArrayList().clear();
                                // 下拉刷新数据到videoList
                                Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
                                thread.start();

                                videoGridView.smoothScrollToPosition(0);//下拉刷新
                            }
                        }, 100);
                    }
                });
    }
    /**
     * Leaves the screen the same way the system back key does.
     */
    private void backActivity(){
        super.onBackPressed();
    }
    /**
     * A single Runnable serves the first load and every refresh, and each use runs it on a new
     * thread.
     */
    Runnable doBackgroundThreadProcessing = new Runnable() {
        public void run() {
            startApp();
        }
    };

    private void startApp() {
        // There is one query per path. The path is bound as the LIKE pattern, so a path without
        // '%' or '_' matches only the identical DATA value. A path with no match adds nothing to
        // the grid.
        for(String fileFullPath:folder.getArrayList()) {
            Cursor cursor = managedQuery(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Video.Media.DATA + "  like  ?",
                    new String[]{fileFullPath}, null);
            final Video video;

            // Only the first matching row is used, so one path yields at most one video.
            if (cursor != null && cursor.moveToFirst()) {
                int titleColumnIndex=cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                video=new Video();
                video.setTitle(cursor.getString(titleColumnIndex));
                video.setFilePath(cursor.getString(column_index));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thumbnail cache is keyed on the title plus ".png" in the "images"
                        // directory, so videos that share a title also share a thumbnail file.
                        Bitmap bmThumbnail = new ImageSaver(FileActivity.this).setFileName(video.getTitle() + ".png").setDirectoryName("images").load();
                        if (bmThumbnail != null) {
                            video.setBitmapDrawable(new BitmapDrawable(bmThumbnail));
                        } else {
                            // On a cache miss a MINI_KIND frame is taken from the file and saved,
                            // so later loads read it from the cache. The platform call returns
                            // null when it cannot decode the file.
                            bmThumbnail = ThumbnailUtils.createVideoThumbnail(video.getFilePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                            new ImageSaver(FileActivity.this).setFileName(video.getTitle() + ".png").setDirectoryName("images").save(bmThumbnail);
                            video.setBitmapDrawable(new BitmapDrawable(bmThumbnail));
                        }
                        // The redraw is needed even when the video was already added, because the
                        // drawable arrives after the cell was first bound.
                        FileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Durations are cached in a preferences file named after the title, under
                        // a key equal to the title, so videos with the same title share one cached
                        // duration. A failed extraction leaves timeInMillisec at 0, which shows as
                        // "00:00:00  " but is not cached, so a later load tries again.
                        SharedPreferences mySharedPreferences = getSharedPreferences(video.getTitle(),
                                Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        String duration = mySharedPreferences.getString(video.getTitle(), null);
                        if (duration != null) {
                            video.setDuration(duration);
                        } else {
                            long timeInMillisec = 0;
                            // From API 17 the platform retriever opens a Uri parsed from the raw
                            // path; older versions hand the path string to the FFmpeg retriever.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    System.out.println(Uri.parse(fileFullPath));
                                    retriever.setDataSource(FileActivity.this, Uri.parse(fileFullPath));
                                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    // A missing duration gives null, and parseLong then throws.
                                    // The exception is caught and timeInMillisec stays 0.
                                    timeInMillisec = Long.parseLong(time);
                                } catch (Exception e) {
                                }
                                // Release has its own try, so a failure while releasing cannot
                                // escape the worker thread.
                                try { retriever.release(); } catch (Exception e) { }
                            } else {
                                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();

                                try {
                                    retriever.setDataSource(fileFullPath);
                                    String time = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                                    timeInMillisec = Long.parseLong(time);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                retriever.release();
                            }
                            // With 0, the cell shows "00:00:00  ".
                            video.setDuration(getDuration(timeInMillisec));
                            if (timeInMillisec > 0) {
                                editor.putString(video.getTitle(), video.getDuration());
                                editor.commit();
                            }
                        }
                        FileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();

                // The video is added on the UI thread, which reads the grid's list. It is also
                // kept on the folder, which is passed on to VideoActivity together with the
                // chosen video.
                FileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The add can happen before or after the two worker threads finish. Each
                        // of the three posts redraws the grid, so the last one to run shows the
                        // complete data.
                        videoData.add(video);
                        folder.getVideoArrayList().add(video);
                        videoListAdapter.notifyDataSetChanged();
                    }
                });

            }
        }
        // UI-thread posts run in order, so this runs after every queued add. Thumbnails and
        // durations may still arrive later.
        FileActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTextView.setVisibility(TextView.INVISIBLE);
                loadProgressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        });

    }
    /**
     * Builds "HH:MM:SS" followed by two spaces. Example: 3,725,000 ms gives hour 1; toMinutes is
     * 62, so min = 62 - 60 = 2; sec = 3725 - 62*60 = 5; the result is "01:02:05  ". Each field is
     * padded to two digits, and hours of 100 or more print in full.
     */
    private String getDuration(long duration) {
        long hour,min,sec;
        hour = TimeUnit.MILLISECONDS.toHours(duration);
        if (hour > 0) {
            // Subtracting the whole hours keeps min in 0 to 59. When hour is 0, toMinutes is
            // already below 60.
            min = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hour);
        }else{
            min = TimeUnit.MILLISECONDS.toMinutes(duration);
        }
        // The seconds are taken as the remainder after whole minutes, so sec stays in 0 to 59.
        sec = TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        String min_string = (min < 10)? String.format("0%d", min) : String.format("%d", min);
        String sec_string = (sec < 10)? String.format("0%d", sec) : String.format("%d", sec);
        String hour_string = (hour < 10)? String.format("0%d", hour) : String.format("%d", hour);
        // The two trailing spaces are part of the value and are stored in the duration cache as
        // well.
        return String.format("%s:%s:%s  ", hour_string,min_string,sec_string);
    }

    /**
     * Passes the chosen video and the whole folder, whose video list holds everything loaded so
     * far.
     */
    private void toVideoActivity(Video video) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("folder",folder);
        startActivity(intent);
    }



    /**
     * Binds Video items to the grid cell layout and keeps the same list reference that the
     * activity fills.
     */
    private class VideoListAdapter extends ArrayAdapter<Video> {
        private int layout;
        private ArrayList<Video> dataList;

        public VideoListAdapter(Context context, int resource, ArrayList<Video> objects) {
            super(context, resource, objects);
            this.layout=resource;
            dataList = objects;
        }

        /**
         * Returns the live list itself, so changes made through it reach the grid after a
         * notifyDataSetChanged.
         */
        public ArrayList<Video> getData() {
            return dataList;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Only a newly inflated cell gets a holder and a fade-in animation. A recycled cell is
            // rebound without animation.
            if (convertView==null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView=inflater.inflate(layout,parent,false);
                VideoView holder=new VideoView();
                holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.videoImageView = (ImageView) convertView.findViewById(R.id.videoImageView);
                holder.durationTextView = (TextView)  convertView.findViewById(R.id.durationTextView);
                convertView.setTag(holder);

                // Title, duration and drawable are read at bind time and can still be unset. The
                // worker threads' later redraws fill them in.
                final Video video = getItem(position);

                holder.titleTextView.setText(video.getTitle());
                holder.durationTextView.setText(video.getDuration());
                holder.videoImageView.setImageDrawable(video.getBitmapDrawable());
                holder.playButton = (ImageButton) convertView.findViewById(R.id.playButton);
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View s) {
                        toVideoActivity(video);
                    }
                });
                AlphaAnimation in = new AlphaAnimation(0, 1);
                // The fade lasts 900 ms, and fillAfter keeps the views at full opacity once it
                // ends.
                in.setDuration(900);
                in.setFillAfter(true);
                holder.videoImageView.startAnimation(in);
                // The same animation object drives all three views, so they fade in together. The
                // duration text is not animated.
                holder.playButton.startAnimation(in);
                holder.titleTextView.startAnimation(in);
            } else {
                final Video video = getItem(position);
                // The holder was attached as the tag when the cell was inflated, so no
                // findViewById is needed here.
                VideoView holder = (VideoView) convertView.getTag();
                holder.titleTextView.setText(video.getTitle());
                holder.durationTextView.setText(video.getDuration());
                holder.videoImageView.setImageDrawable(video.getBitmapDrawable());
                // The listener is replaced on every bind, so a recycled cell opens the video it
                // shows now, not the one it first showed.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View s) {
                        toVideoActivity(video);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holder for a cell's child views, stored as the cell's tag so recycled cells can be rebound
     * without looking the views up again.
     */
    public class VideoView {
        TextView titleTextView;
        ImageView videoImageView;
        ImageButton playButton;
        TextView durationTextView;
    }
}
