/*
 * Lists the device's video folders from MediaStore and offers a search over video titles. onCreate
 * checks read access to external storage. When access is granted, at once or later through
 * onRequestPermissionsResult, a background thread runs scanFolder, which groups rows into
 * folderArrayList by path prefix and refills searchArray. Tapping a folder opens FileActivity. The
 * search button swaps the folder list for a video grid, and typing two or more characters runs
 * search on a worker thread, then loadData on the UI thread, which fills videoData and starts
 * threads for thumbnails and durations. Both adapters wrap the activity's own lists, so code
 * changes a list and then calls notifyDataSetChanged.
 */
package com.fenvotor.iwp.wpvideoplayer;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotor.iwp.wpvideoplayer.model.Folder;
import com.fenvotor.iwp.wpvideoplayer.model.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FolderActivity extends AppCompatActivity {

    /**
     * Pulling this layout clears the folder list and starts a fresh scan.
     */
    private SwipeRefreshLayout swiperefresh;

    /**
     * The same instance is the backing list of folderListAdapter, so scanFolder appends to it from
     * its thread and the list view reads it by position.
     */
    private ArrayList<Folder> folderArrayList;
    private FolderListAdapter folderListAdapter;
    private ListView listView;
    private TextView titleTextView;
    private TextView foundTextView;
    private ImageButton infoButton;

    private ViewGroup main_layout;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * value.
     */
    static final int MY_PERMISSION_REQUEST_EXTERNAL_STORAGE = 0;
    /**
     * Shared by every place that starts a scan: onCreate, the swipe refresh and a granted
     * permission. Each of these wraps it in a new thread named "Background".
     */
    private Runnable doBackgroundThreadProcessing = new Runnable() {
        public void run() {
            scanFolder();
        }
    };
    /**
     * True while the search field and video grid are shown instead of the title and folder list;
     * the search button flips it.
     */
    private boolean searchActive;

    private EditText searchText;
    /**
     * Backing list of videoListAdapter; loadData clears and refills this same instance.
     */
    private ArrayList<Video> videoData;
    private VideoListAdapter videoListAdapter;
    private GridView listViewVideo;
    private ImageButton searchButton;
    /**
     * Holds every video row of the latest scan. It is null until the first scan starts, a case
     * search checks for.
     */
    private ArrayList<Video> searchArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        main_layout = (ViewGroup) findViewById(R.id.main_layout);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        foundTextView = (TextView) findViewById(R.id.foundTextView);

        searchText = (EditText) findViewById(R.id.searchText);
        // The search field starts invisible and disabled, with the title shown in its place until
        // the search button is tapped.
        searchText.setAlpha(0);
        searchText.setEnabled(false);
        // Created before the scan thread can start and before the adapter at 103 wraps it, so both
        // see the same list.
        folderArrayList = new ArrayList<>();

        int permissionCheck = ActivityCompat.checkSelfPermission(FolderActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Access is already granted, so the scan starts without a prompt.
            Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
            thread.start();
        } else {
            // Without access no scan runs here; one starts only if onRequestPermissionsResult
            // reports a grant.
            requestPermission();
        }

        folderListAdapter = new FolderListAdapter(this, R.layout.folder_list_style, folderArrayList);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(folderListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes folderArrayList directly because it is the adapter's
                // backing list.
                Folder folder = folderArrayList.get(i);
                toFileActivity(folder);
            }
        });

        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The Handler is created on the UI thread, so the body runs there 100 ms
                        // after the pull. The spinner is hidden at once rather than when the scan
                        // ends.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swiperefresh.setRefreshing(false);
                                // The list is emptied before the new scan so its rows are not
                                // added on top of the old folders; scanFolder's pathsArray is
                                // local and starts empty each run.
                                folderArrayList.clear();
                                Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
                                thread.start();
                                listView.smoothScrollToPosition(0);
                            }
                        }, 100);
                    }
                }
        );

        infoButton = (ImageButton) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 200 ms fade-in on the button as tap feedback; setFillAfter keeps the final
                // alpha.
                final AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(200);
                animation1.setFillAfter(true);
                infoButton.startAnimation(animation1);

                // The about dialog is inflated from a layout and has one negative button that
                // cancels it.
                AlertDialog.Builder builder = new AlertDialog.Builder(FolderActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                builder.setView(inflater.inflate(R.layout.about_dialog, null))
                        .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        searchButton = (ImageButton) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(200);
                animation1.setFillAfter(true);
                searchButton.startAnimation(animation1);

                // Leaving search restores the title and folder list and hides the field, the grid
                // and the message. The typed text and the grid contents are kept.
                if (searchActive) {
                    searchActive = false;
                    titleTextView.setAlpha(1);
                    searchText.setAlpha(0);
                    searchText.setEnabled(false);
                    searchText.setFocusableInTouchMode(true);
                    listViewVideo.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    foundTextView.setVisibility(View.INVISIBLE);
                } else {
                    // Entering search shows the hint message, makes the field visible and enabled,
                    // focuses it and asks for the soft keyboard.
                    foundTextView.setVisibility(View.VISIBLE);
                    foundTextView.setText("Для поиска введите два и более символов.");

                    titleTextView.setAlpha(0);
                    searchText.setAlpha(1);
                    searchText.setEnabled(true);
                    searchActive = true;

                    searchText.setFocusableInTouchMode(true);
                    searchText.setFocusable(true);
                    searchText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);

                    // listViewVideo is assigned later in onCreate, but this listener runs only on
                    // a tap after onCreate returns, so it is set by then.
                    listViewVideo.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        });

        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Restores focusability on each touch and returns false so the EditText still
                // handles the touch itself.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() { // ищем ввод любого символа в TextField
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(final Editable s) {
                // A length above 1 means at least two characters, matching the hint text. Each
                // such edit starts its own search thread.
                if (s.length() > 1) {
                    new Thread(new Runnable() { // запускаем новый поток, чтоб он там себе искал файлы и не тормозил интерфейс программы
                        public void run() {
                            // search reads searchArray on this worker thread; the UI changes below
                            // are posted back to the UI thread.
                            final ArrayList<Video> data = search(s.toString());
                            // An empty result clears the grid and shows the not-found message. A
                            // non-empty one hides the message and hands the matches to loadData.
                            // Both change the grid's list on the UI thread, in one step per search.
                            if (!(data.size() > 0)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoData.clear();
                                        foundTextView.setVisibility(View.VISIBLE);
                                        foundTextView.setText("Не найдено ни одного видео файла.");
                                        videoListAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        foundTextView.setVisibility(View.INVISIBLE);
                                        loadData(data);
                                    }
                                });
                            }
                        }
                    }).start();

                } else {
                    // For fewer than two characters the hint comes back and the grid is emptied.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            foundTextView.setVisibility(View.VISIBLE);
                            foundTextView.setText("Для поиска введите два и более символов.");
                        }
                    });

                    // Runs on the thread that delivers afterTextChanged; the adapter is then told
                    // to redraw the empty list.
                    videoData.clear();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        // The grid starts hidden; only the search button shows it.
        listViewVideo = (GridView) findViewById(R.id.listViewVideo);
        listViewVideo.setVisibility(View.INVISIBLE);

        // Passed to the adapter as its backing list, so loadData changes what the grid shows by
        // changing this list.
        videoData = new ArrayList<>();
        videoListAdapter = new VideoListAdapter(this, R.layout.video_grid_style, videoData);
        listViewVideo.setAdapter(videoListAdapter);

        listViewVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes videoData, the grid's backing list.
                Video video = videoData.get(i);
                toVideoActivity(video);
            }
        });
    }

    /**
     * Sends the tapped Folder under the extra key "folder", which putExtra accepts only for a
     * Parcelable or Serializable type.
     */
    private void toFileActivity(Folder folder) {

        Intent intent = new Intent(this, FileActivity.class);
        intent.putExtra("folder", folder);
        startActivity(intent);
    }

    /**
     * If the system says a rationale should be shown, the request waits for the Snackbar's OK
     * action. Otherwise a message is shown and the request is made at once. Both paths report back
     * to onRequestPermissionsResult with MY_PERMISSION_REQUEST_EXTERNAL_STORAGE.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(main_layout, "Extarnal storage access is required!",
                    Snackbar.LENGTH_SHORT).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(FolderActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSION_REQUEST_EXTERNAL_STORAGE);
                }
            }).show();

        } else {
            Snackbar.make(main_layout,
                    "Permission is not available. Requesting Extarnal storage  permission.",
                    Snackbar.LENGTH_SHORT).show();
            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSION_REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Other request codes are ignored. A grant counts only when exactly one result comes back and
     * it is PERMISSION_GRANTED; then the scan thread starts. On denial no scan runs and the folder
     * list stays empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        if (requestCode == MY_PERMISSION_REQUEST_EXTERNAL_STORAGE) {
            // Request for Extarnal storage  permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start scanning for videos.
                Snackbar.make(main_layout, "Extarnal storage  permission was granted.",
                        Snackbar.LENGTH_SHORT)
                        .show();
                Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
                thread.start();
            } else {
                // Permission request was denied.
                Snackbar.make(main_layout, "Extarnal storage  permission request was denied.",
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Runs on a background thread. The query asks for all columns of every external video with no
     * filter and the provider's default order. Each row becomes a Video in searchArray and either
     * starts a Folder or is counted into one. For example, two rows under "/x/Movies/" give one
     * Folder with count 2 and both paths in its list.
     */
    private void scanFolder() {
        ContentResolver contentResolver = getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor mVideoCursor = contentResolver.query(uri, null, null, null, null);
        List<String> pathsArray = new ArrayList<>();
        // A fresh list replaces the old one at the start of each scan, so search sees only the
        // current scan's rows.
        searchArray = new ArrayList<>();

        // moveToFirst is false for an empty result; the loop is skipped, but the cursor is still
        // closed and the not-found message is still set below.
        if (mVideoCursor != null && mVideoCursor.moveToFirst()) {
            // getColumnIndex returns -1 for a missing title column, while the path and bucket-name
            // lookups throw IllegalArgumentException instead.
            int titleColumnIndex = mVideoCursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            final int full_path_index = mVideoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int folder_name_index = mVideoCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            do {
                try {
                    Video video = new Video();
                    video.setTitle(mVideoCursor.getString(titleColumnIndex));
                    video.setFilePath(mVideoCursor.getString(full_path_index));
                    searchArray.add(video);

                    int first;
                    String fileFullPath = mVideoCursor.getString(full_path_index);
                    // The folder prefix is the path up to its last "/". For example, path
                    // "/storage/emulated/0/Movies/clip.mp4" gives "/storage/emulated/0/Movies/",
                    // whatever the video's title.
                    first = fileFullPath.lastIndexOf('/') + 1;
                    String result = fileFullPath.substring(0, first);

                    // pathsArray records the prefixes seen in this run, so the first row of each
                    // prefix creates the Folder.
                    if (!pathsArray.contains(result)) {
                        Folder folder = new Folder();
                        folder.setFullPath(result);
                        // The folder's display name comes from the row's bucket display name, not
                        // from the prefix.
                        folder.setName(mVideoCursor.getString(folder_name_index));
                        folder.setCount(1);
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(mVideoCursor.getString(full_path_index));
                        folder.setArrayList(arrayList);
                        // Only the path list is filled during the scan; the Folder's video list
                        // starts empty.
                        folder.setVideoArrayList(new ArrayList<Video>());
                        folderArrayList.add(folder);
                        pathsArray.add(result);
                    } else {
                        // Later videos go to the folder with the same prefix, which gets its count
                        // raised and the path appended.
                        for (int j = 0; j < folderArrayList.size(); j++) {
                            if (folderArrayList.get(j).getFullPath().equals(result)) {
                                int cnt = folderArrayList.get(j).getCount() + 1;
                                folderArrayList.get(j).setCount(cnt);
                                folderArrayList.get(j).getArrayList().add(mVideoCursor.getString(full_path_index));
                            }
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // A row that throws StringIndexOutOfBoundsException is logged and skipped.
                    // Work already done for that row, such as its searchArray entry, stays.
                    e.printStackTrace();

                }
            } while (mVideoCursor.moveToNext());
            // The folder list is redrawn once, after all rows are read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    folderListAdapter.notifyDataSetChanged();
                }
            });
        }
        if (mVideoCursor != null) {
            mVideoCursor.close();
        }

        // Shows the not-found message when the scan produced no folders and hides it otherwise;
        // this runs whether or not the cursor had rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(folderArrayList.size() > 0){
                    foundTextView.setVisibility(View.INVISIBLE);
                }else{
                    foundTextView.setVisibility(View.VISIBLE);
                    foundTextView.setText("Не найденино ни одного видео файла.");
                }
            }
        });
    }

    /**
     * Binds each Folder to a row showing its name and its count with a fixed label. getItem reads
     * from the list passed to the constructor, which is folderArrayList.
     */
    private class FolderListAdapter extends ArrayAdapter<Folder> {
        private int layout;
        private ArrayList<Folder> dataList;

        public FolderListAdapter(Context context, int resource, ArrayList<Folder> objects) {
            super(context, resource, objects);
            layout = resource;
            dataList = objects;
        }

        /**
         * Returns the list given to the constructor.
         */
        public ArrayList<Folder> getData() {//геттер для получения списка наших информационных объектов)
            return dataList;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated and its two TextViews are cached in a CodeView tag. A recycled
            // row reuses the tag. Both branches set name and count, so a reused row never shows
            // another folder's text.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layout, parent, false);
                CodeView viewHolder = new CodeView();

                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                viewHolder.countTextView = (TextView) convertView.findViewById(R.id.countTextView);

                convertView.setTag(viewHolder);
                Folder currentItem = getItem(position);
                viewHolder.nameTextView.setText(currentItem.getName());
                viewHolder.countTextView.setText(String.valueOf(currentItem.getCount()) + " видео файлов");
            } else {
                Folder currentItem = getItem(position);
                CodeView viewHolder = (CodeView) convertView.getTag();
                viewHolder.nameTextView.setText(currentItem.getName());
                viewHolder.countTextView.setText(String.valueOf(currentItem.getCount()) + " видео файлов");
            }
            return convertView;
        }
    }

    /**
     * Holder for a folder row's two TextViews, kept as the row's tag so findViewById runs once per
     * inflated row.
     */
    public class CodeView {
        TextView nameTextView;
        TextView countTextView;
    }

    /**
     * Binds each Video to a grid cell with title, duration, thumbnail and a play button. Duration
     * and thumbnail may still be unset when a cell is first bound; the loadData threads fill them
     * in and call notifyDataSetChanged, which binds the cell again.
     */
    private class VideoListAdapter extends ArrayAdapter<Video> {
        private int layout;
        private ArrayList<Video> dataList;

        public VideoListAdapter(Context context, int resource, ArrayList<Video> objects) {
            super(context, resource, objects);
            layout = resource;
            dataList = objects;
        }

        public ArrayList<Video> getData() {//геттер для получения списка наших информационных объектов)
            return dataList;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layout, parent, false);
                VideoView viewHolder = new VideoView();

                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                viewHolder.videoImageView = (ImageView) convertView.findViewById(R.id.videoImageView);
                viewHolder.durationTextView = (TextView) convertView.findViewById(R.id.durationTextView);

                convertView.setTag(viewHolder);
                final Video currentItem = getItem(position);
                viewHolder.titleTextView.setText(currentItem.getTitle());
                viewHolder.durationTextView.setText(currentItem.getDuration());
                viewHolder.videoImageView.setImageDrawable(currentItem.getBitmapDrawable());
                // The play button is looked up only for new rows; recycled rows get it from the
                // holder.
                viewHolder.playButton = (ImageButton) convertView.findViewById(R.id.playButton);

                // The listener captures this position's Video, and the recycled branch sets a new
                // one, so the button always plays the video the cell currently shows.
                viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toVideoActivity(currentItem);
                    }
                });

                // A 900 ms fade-in runs only on newly inflated cells, one animation object shared
                // by three views; recycled cells are not animated.
                final AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(900);
                animation1.setFillAfter(true);
                viewHolder.videoImageView.startAnimation(animation1);
                viewHolder.playButton.startAnimation(animation1);
                viewHolder.titleTextView.startAnimation(animation1);

            } else {
                final Video currentItem = getItem(position);
                VideoView viewHolder = (VideoView) convertView.getTag();
                viewHolder.titleTextView.setText(currentItem.getTitle());
                viewHolder.durationTextView.setText(currentItem.getDuration());
                viewHolder.videoImageView.setImageDrawable(currentItem.getBitmapDrawable());
                viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toVideoActivity(currentItem);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holder for a grid cell's views. This inner class, not the platform widget with the same
     * simple name, is what getTag is cast to.
     */
    public class VideoView {
        TextView titleTextView;
        TextView durationTextView;
        ImageView videoImageView;
        ImageButton playButton;
    }

    /**
     * Sends the video under "video" and a new Folder whose video list holds only this item under
     * "folder", so VideoActivity gets a one-element list.
     */
    private void toVideoActivity(Video item) {

        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("video", item);

        Folder folder = new Folder();
        folder.setVideoArrayList(new ArrayList<Video>());
        folder.getVideoArrayList().add(item);
        intent.putExtra("folder", folder);

        startActivity(intent);
    }

    /**
     * Matching is case-insensitive and looks at titles only. A match is skipped when its title
     * equals one already in returnArray, so matches "a", "b", "b" give ["a", "b"].
     */
    private ArrayList<Video> search(String searchString) {
        final ArrayList<Video> returnArray = new ArrayList<>();
        // Before the first scan searchArray is null and the result is empty, which the caller
        // shows as not found.
        if (searchArray != null) {
            for (Video video : searchArray) {
                // Both sides are upper-cased, so matching ignores case, while the duplicate check
                // below uses a case-sensitive equals, so "Clip" and "clip" are both kept.
                if (video.getTitle().toUpperCase().contains(searchString.toUpperCase())) {
                    if (returnArray.size() == 0) {
                        returnArray.add(video);
                    } else {
                        // Walks returnArray. A different title at the last index adds the video,
                        // and i jumps to the size to end the loop, since the add has grown the
                        // list. For example, with ["a"] and a match "b", i=0 differs and is last,
                        // so "b" is added and the loop stops.
                        for (int i = 0; i < returnArray.size(); i++) {
                            Video found = returnArray.get(i);
                            if (!found.getTitle().equals(video.getTitle())) {
                                if (i == returnArray.size() - 1) {
                                    returnArray.add(video);
                                    i = returnArray.size();
                                }
                            } else {
                                // An equal title ends the walk without adding.
                                i = returnArray.size();
                            }
                        }
                    }
                }
            }
        }
        return returnArray;
    }

    /**
     * Runs on the UI thread. Each match is looked up again in MediaStore by its path, and the
     * row is added to videoData at once. Thumbnail and duration are filled in later by two threads
     * per video.
     */
    private void loadData(ArrayList<Video> data) {
        videoData.clear();

        for (Video match : data) {
            String fileFullPath = match.getFilePath();
            // Looks up rows whose DATA column is like the match's path, passed as a bound
            // argument; only the first row is read.
            Cursor cursorVideo = managedQuery(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Video.Media.DATA + "  like  ?", new String[]{fileFullPath}, null);
            // A match with no row is dropped from the grid without a message.
            if (cursorVideo != null && cursorVideo.moveToFirst()) {
                int titleColumnIndex = cursorVideo.getColumnIndex(MediaStore.Video.Media.TITLE);
                int column_index = cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

                // A new Video is built from the row rather than reusing the match; the threads
                // below fill this object, which is the one added to videoData.
                final Video video = new Video();
                video.setTitle(cursorVideo.getString(titleColumnIndex));
                video.setFilePath(cursorVideo.getString(column_index));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thumbnail is first loaded by ImageSaver as the title plus ".png" in
                        // "images". If that gives null, a MINI_KIND thumbnail is made from the
                        // file and saved under the same name.
                        Bitmap thumb = new ImageSaver(FolderActivity.this).
                                setFileName(video.getTitle() + ".png").
                                setDirectoryName("images").
                                load();
                        if (thumb != null) {
                            video.setBitmapDrawable(new BitmapDrawable(thumb));
                        } else {
                            thumb = ThumbnailUtils.createVideoThumbnail(video.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                            new ImageSaver(FolderActivity.this).
                                    setFileName(video.getTitle() + ".png").
                                    setDirectoryName("images").
                                    save(thumb);
                            video.setBitmapDrawable(new BitmapDrawable(thumb));
                        }
                        // Each of the two threads posts its own redraw, so a cell updates as soon
                        // as its thumbnail or duration is ready.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();

                new Thread(new Runnable() {
                    public void run() {
                        MediaMetadataRetriever metaRetriever;
                        SharedPreferences mySharedPreferences;
                        // Durations are cached in a SharedPreferences file named after the title,
                        // under the title as key.
                        mySharedPreferences = getSharedPreferences(video.getTitle(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        String duration = mySharedPreferences.getString(video.getTitle(), null);
                        if (duration != null) {
                            video.setDuration(duration);
                        } else {
                            long timeInMillisec = 0;
                            metaRetriever = new MediaMetadataRetriever();
                            try {
                                metaRetriever.setDataSource(FolderActivity.this, Uri.parse(fileFullPath));
                                // METADATA_KEY_DURATION is a string of milliseconds, and it is
                                // parsed as a long. A file that can't be read shows 0, uncached.
                                String out = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                timeInMillisec = Long.parseLong(out);
                            } catch (Exception e) {
                            }
                            try { metaRetriever.release(); } catch (Exception e) { }
                            video.setDuration(getDuration(timeInMillisec));
                            // Only positive durations are stored, so a file that failed to read is
                            // tried again the next time it is loaded.
                            if (timeInMillisec > 0) {
                                editor.putString(video.getTitle(), video.getDuration()); // Storing string
                                editor.commit(); // commit changes
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();

                // The video is added right away, so its cell shows the title first and gets
                // thumbnail and duration as the threads finish.
                videoData.add(video);

                // loadData already runs on the UI thread, so runOnUiThread runs this at once, once
                // for each added video.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Formats milliseconds as hours, minutes within the hour and seconds within the minute, each
     * padded to at least two digits, joined by colons with two trailing spaces. For example,
     * 3,725,000 ms gives hours 1, minutes 62−60=2 and seconds 3725−3720=5, so "01:02:05  "; 0
     * gives "00:00:00  ".
     */
    private String getDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long min;
        if (hours > 0) {
            min = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        } else {
            min = TimeUnit.MILLISECONDS.toMinutes(millis);
        }
        // Seconds are taken from the total whole minutes, so the hours part needs no separate
        // subtraction here.
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        String sMin;
        String sSec;
        String sHours;
        if (min < 10) {
            sMin = String.format("0%d", min);
        } else {
            sMin = String.format("%d", min);
        }
        if (sec < 10) {
            sSec = String.format("0%d", sec);
        } else {
            sSec = String.format("%d", sec);
        }
        if (hours < 10) {
            sHours = String.format("0%d", hours);
        } else {
            sHours = String.format("%d", hours);
        }
        return String.format("%s:%s:%s  ", sHours, sMin, sSec);
    }
}
