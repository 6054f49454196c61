/*
 * Robolectric tests that drive FolderActivity, FileActivity and VideoActivity end to end and check
 * what their lists, texts and buttons show. Each test puts videos on the simulated phone with
 * MediaProvider.scan, which fills the phone package's MediaStore provider and registers each
 * file's duration, size and middle frame with Robolectric's metadata retriever. It then starts
 * activities with launch and waits on their background threads with settle. Permission must be
 * granted and the scan done before launch, because loading begins while the activity is created.
 * rows() turns a list or grid into one text line per row, so most assertions compare whole screens
 * at once.
 */
package com.fenvotor.iwp.wpvideoplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvotor.iwp.wpvideoplayer.model.Folder;
import com.fenvotor.iwp.wpvideoplayer.model.Video;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import phone.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.StartApp.launch;
import static phone.StartApp.settle;

/**
 * Robolectric builds a fresh application for each test, which is why every test scans its videos
 * again before it launches anything.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * As the rows and copies below show, this resource holds Camera/Sunrise.mp4, Camera/Sunset.mp4
     * and Movies/Harbor.mp4; tests either scan it whole or copy single files out of it.
     */
    private static final File TEST_VIDEOS = new File(VideoPlayerTest.class.getResource("/videos").getPath());

    /**
     * Its root plays the phone's storage: tests build folder trees under it and scan them, and
     * JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The order matters: granting first makes FolderActivity load instead of asking for
     * permission, and scanning before launch gives the provider its rows before loading runs.
     */
    private static FolderActivity startWith(File videos) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaProvider.scan(videos);
        return launch(FolderActivity.class, null).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * What a folder list or video grid shows, a line a row: name and count, or title, duration and
     * the thumbnail's size.
     */
    private static String rows(AbsListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position, so each
            // line shows the adapter's data and not what a recycled view kept.
            View row = list.getAdapter().getView(i, null, list);
            // Only video rows have videoImageView, so its absence marks a folder row and picks the
            // "name: count" format.
            ImageView thumbnail = row.findViewById(R.id.videoImageView);
            // Durations end in two spaces, so "Sunset 00:00:02  64x48" needs no separator; a
            // drawable that is missing or reports a negative intrinsic width reads "no thumbnail".
            rows.append(thumbnail == null
                    ? cell(row, R.id.nameTextView) + ": " + cell(row, R.id.countTextView)
                    : cell(row, R.id.titleTextView) + " " + cell(row, R.id.durationTextView)
                    + (thumbnail.getDrawable() == null || thumbnail.getDrawable().getIntrinsicWidth() < 0
                    ? "no thumbnail" : thumbnail.getDrawable().getIntrinsicWidth()
                    + "x" + thumbnail.getDrawable().getIntrinsicHeight())).append('\n');
        }
        return rows.toString();
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Files.copy without REPLACE_EXISTING fails when the target exists, so each target path can be
     * copied only once per test.
     */
    private File copy(String video, String to) throws Exception {
        File file = new File(phone.getRoot(), to);
        file.getParentFile().mkdirs();
        Files.copy(new File(TEST_VIDEOS, video).toPath(), file.toPath());
        return file;
    }

    /**
     * A file named as a video that nothing can decode, so it has no duration.
     */
    private File broken(String to) throws Exception {
        File file = new File(phone.getRoot(), to);
        file.getParentFile().mkdirs();
        // One zero byte isn't an MP4 that jcodec can parse, so Decoder.read only prints why; the
        // scan still adds a row for the path because the name ends in .mp4.
        Files.write(file.toPath(), new byte[]{0});
        return file;
    }

    @Test
    public void emptyPhoneShowsNoVideos() {
        // The temporary root is empty, so the scan adds no rows.
        FolderActivity activity = startWith(phone.getRoot());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.foundTextView).getVisibility());
        assertEquals("Не найденино ни одного видео файла.", text(activity, R.id.foundTextView));
    }

    @Test
    public void listsOneRowPerFolder() {
        FolderActivity activity = startWith(TEST_VIDEOS);

        // Counts come from the scanned files: Camera holds Sunrise and Sunset, Movies holds
        // Harbor.
        assertEquals("Camera: 2 видео файлов\nMovies: 1 видео файлов\n", rows(activity.findViewById(R.id.listView)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.foundTextView).getVisibility());
    }

    /**
     * A folder is the directory that holds the videos, whatever their titles or its name.
     */
    @Test
    public void groupsVideosByTheirDirectory() throws Exception {
        // Scanning the empty root installs MediaProvider under MediaStore's authority, so the row
        // below can go in through the ContentResolver.
        MediaProvider.scan(phone.getRoot());
        // This row's title differs from its file name and its file is never created, yet it is
        // listed as a folder of one.
        ContentValues clip = new ContentValues();
        clip.put(MediaStore.Video.Media.DATA, new File(phone.getRoot(), "Clips/clip01.mp4").getPath());
        clip.put(MediaStore.Video.Media.TITLE, "Harbor at dawn");
        clip.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Clips");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
        // Two directories share the name Movies; two rows of two show that videos are grouped by
        // directory, since grouping by name alone would give one row of four.
        for (String folder : new String[]{"a/Movies/", "b/Movies/"}) {
            copy("Camera/Sunrise.mp4", folder + "Sunrise.mp4");
            copy("Camera/Sunset.mp4", folder + "Sunset.mp4");
        }
        // This scan finds the installed provider again, so the Clips row stays and the four copies
        // are added to it: 1 + 2 + 2 videos.
        FolderActivity activity = startWith(phone.getRoot());

        assertEquals("Clips: 1 видео файлов\nMovies: 2 видео файлов\nMovies: 2 видео файлов\n",
                rows(activity.findViewById(R.id.listView)));
    }

    @Test
    public void scansOnlyOnceStoragePermissionIsGranted() {
        // Here the scan happens but the permission is not granted, and launch is called directly
        // instead of through startWith.
        MediaProvider.scan(TEST_VIDEOS);
        FolderActivity activity = launch(FolderActivity.class, null).get();
        // Creating and resuming the activity made it ask for the permission; the request's code
        // and permissions are replayed below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals("Permission is not available. Requesting Extarnal storage  permission.",
                text(activity, android.support.design.R.id.snackbar_text));

        // Robolectric doesn't answer permission requests, so the test delivers the user's choice
        // through the activity's callback and then settles what it started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("Extarnal storage  permission request was denied.",
                text(activity, android.support.design.R.id.snackbar_text));
        assertEquals("", rows(activity.findViewById(R.id.listView)));

        // The shadow grants the permission too, so any check the app makes agrees with the GRANTED
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("Camera: 2 видео файлов\nMovies: 1 видео файлов\n", rows(activity.findViewById(R.id.listView)));
    }

    /**
     * The layout calls its listener when the spinner's animation ends in a drawn frame, and
     * Robolectric draws none, so the end of the pull is handed to the listener here.
     */
    private static void pullDown(Activity activity) {
        // Reading the private mListener field by reflection ties this helper to the support
        // library's field name; ReflectionHelpers throws if it isn't there.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(
                activity.findViewById(R.id.swiperefresh), "mListener");
        listener.onRefresh();
        // 100 ms of main-looper time lets delayed posts run, and settle then waits for the threads
        // that the refresh started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
    }

    @Test
    public void pullingTheListDownRescans() throws Exception {
        copy("Movies/Harbor.mp4", "Movies/Harbor.mp4");
        FolderActivity activity = startWith(phone.getRoot());
        // This file is scanned only after the activity has loaded, so the count of 2 can come only
        // from the rescan that the pull starts.
        MediaProvider.scan(copy("Camera/Sunset.mp4", "Movies/Evening.mp4"));

        pullDown(activity);

        assertEquals("Movies: 2 видео файлов\n", rows(activity.findViewById(R.id.listView)));
    }

    @Test
    public void searchShowsMatchingVideos() {
        FolderActivity activity = startWith(TEST_VIDEOS);
        TextView searchText = activity.findViewById(R.id.searchText);
        AbsListView grid = activity.findViewById(R.id.listViewVideo);

        // The search button swaps the folder list for the video grid and makes the search field
        // usable.
        activity.findViewById(R.id.searchButton).performClick();
        assertTrue(searchText.isEnabled() && searchText.getAlpha() == 1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listView).getVisibility());
        // One character only brings the prompt to type two or more; settle lets the search that
        // the text change starts finish.
        searchText.setText("s");
        settle();
        assertEquals("Для поиска введите два и более символов.", text(activity, R.id.foundTextView));

        searchText.setText("xyz");
        settle();
        assertEquals("Не найдено ни одного видео файла.", text(activity, R.id.foundTextView));
        assertEquals("", rows(grid));

        // Upper case SUN matches Sunrise and Sunset, so matching ignores case.
        searchText.setText("SUN");
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.foundTextView).getVisibility());
        assertEquals("Sunrise 00:00:03  64x48\nSunset 00:00:02  64x48\n", rows(grid));

        // The play button of row 1 (Sunset) sends a folder holding only that video, so
        // VideoActivity gets a list of one.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.playButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sunset", ((Video) intent.getSerializableExtra("video")).getTitle());
        assertEquals(1, ((Folder) intent.getSerializableExtra("folder")).getVideoArrayList().size());

        // A second click on the search button returns to the folder list.
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listView).getVisibility());
    }

    /**
     * As search()'s comment says: each title is shown once. A video without a duration shows zero.
     */
    @Test
    public void searchShowsEachTitleOnce() throws Exception {
        // Directories a to e hold two copies each of Sunset and Sunrise and an undecodable
        // Sunspot; the grid shows three rows, one per title, in the order a to e are scanned.
        copy("Camera/Sunset.mp4", "a/Sunset.mp4");
        copy("Camera/Sunrise.mp4", "b/Sunrise.mp4");
        copy("Camera/Sunset.mp4", "c/Sunset.mp4");
        copy("Camera/Sunrise.mp4", "d/Sunrise.mp4");
        broken("e/Sunspot.mp4");
        FolderActivity activity = startWith(phone.getRoot());

        activity.findViewById(R.id.searchButton).performClick();
        ((TextView) activity.findViewById(R.id.searchText)).setText("sun");
        settle();

        // Sunspot was never decoded, so it shows a zero duration and has no thumbnail.
        assertEquals("Sunset 00:00:02  64x48\nSunrise 00:00:03  64x48\nSunspot 00:00:00  no thumbnail\n",
                rows(activity.findViewById(R.id.listViewVideo)));
    }

    @Test
    public void infoButtonShowsAbout() {
        FolderActivity activity = startWith(TEST_VIDEOS);

        // The dialog must show the app's name exactly once; its negative button is labelled ОК and
        // dismisses it.
        activity.findViewById(R.id.infoButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> name = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(name, activity.getString(R.string.app_name),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, name.size());
        assertEquals("ОК", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
    }

    private static FileActivity openCameraFolder() {
        FolderActivity folders = startWith(TEST_VIDEOS);
        // Row 0 is Camera, as listsOneRowPerFolder shows.
        shadowOf((AbsListView) folders.findViewById(R.id.listView)).performItemClick(0);
        Intent intent = shadowOf(folders).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), intent.getComponent().getClassName());
        // The Intent that the folder row started is launched as FileActivity, with whatever extras
        // the row put in.
        return launch(FileActivity.class, intent).get();
    }

    @Test
    public void folderShowsItsVideosAndOpensThem() {
        FileActivity activity = openCameraFolder();
        AbsListView grid = activity.findViewById(R.id.videoGridView);

        assertEquals("Camera", text(activity, R.id.titleTextView));
        assertEquals("Sunrise 00:00:03  64x48\nSunset 00:00:02  64x48\n", rows(grid));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadProgressBar).getVisibility());
        // The thumbnail PNG lies where ImageSaver puts directory images, file Sunrise.png, and the
        // duration string is kept in preferences named after the title, under the title as key.
        assertTrue(new File(activity.getFilesDir(), "images/Sunrise.png").length() > 0);
        assertEquals("00:00:03  ", activity.getSharedPreferences("Sunrise", 0).getString("Sunrise", null));
        // The rows are the same after a reload, so reloading neither repeats nor loses videos.
        pullDown(activity);
        assertEquals("Sunrise 00:00:03  64x48\nSunset 00:00:02  64x48\n", rows(grid));

        shadowOf(grid).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sunset", ((Video) intent.getSerializableExtra("video")).getTitle());
        // Unlike the search grid's play button, an item click here sends the whole folder of two.
        assertEquals(2, ((Folder) intent.getSerializableExtra("folder")).getVideoArrayList().size());
    }

    private static boolean shows(ImageButton button, int drawable) {
        // Comparing constant states tells whether the button shows the same drawable resource,
        // though each getDrawable call returns its own Drawable object.
        return button.getDrawable().getConstantState()
                .equals(button.getContext().getDrawable(drawable).getConstantState());
    }

    @Test
    public void playsTheFolderVideoByVideo() {
        FileActivity folder = openCameraFolder();
        shadowOf((AbsListView) folder.findViewById(R.id.videoGridView)).performItemClick(0);
        // The controller is kept so that a new intent can later be handed in with pause, newIntent
        // and resume.
        ActivityController<VideoActivity> controller = launch(VideoActivity.class, shadowOf(folder).getNextStartedActivity());
        VideoActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        ImageButton playButton = activity.findViewById(R.id.vPlayButton);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);

        assertEquals("Sunrise", text(activity, R.id.titleTextView));
        assertEquals("00:00:03", text(activity, R.id.timeDurationTextView));
        // The seek bar's maximum is the duration in milliseconds: 00:00:03 gives 3000.
        assertEquals(3000, seekBar.getMax());
        assertEquals(new File(TEST_VIDEOS, "Camera/Sunrise.mp4").getPath(), shadowOf(videoView).getVideoURIString());
        assertTrue(videoView.isPlaying());
        shadowOf(videoView).setDuration(3000); // as the phone's player knows it once it is prepared
        // The first click pauses and shows the play icon, the second resumes and shows the pause
        // icon.
        playButton.performClick();
        assertFalse(videoView.isPlaying());
        assertTrue(shows(playButton, R.drawable.v_play_button));
        playButton.performClick();
        assertTrue(videoView.isPlaying());
        assertTrue(shows(playButton, R.drawable.v_pause_button));

        // Next moves to Sunset (max 2000); at the last video Next only toasts and stays, and two
        // Prevs return to Sunrise with the first-video toast.
        activity.findViewById(R.id.vNextButton).performClick();
        assertEquals("Sunset", text(activity, R.id.titleTextView));
        assertEquals(2000, seekBar.getMax());
        activity.findViewById(R.id.vNextButton).performClick();
        assertEquals("Это последние видео в папке.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sunset", text(activity, R.id.titleTextView));
        activity.findViewById(R.id.vPrevButton).performClick();
        activity.findViewById(R.id.vPrevButton).performClick();
        assertEquals("Это первое видео в папке.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sunrise", text(activity, R.id.titleTextView));

        // After 6 s of main-looper time without touches, the seek bar and play button are
        // disabled; a tap on controlLayout enables them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(seekBar.isEnabled() || playButton.isEnabled());
        activity.findViewById(R.id.controlLayout).performClick();
        assertTrue(seekBar.isEnabled() && playButton.isEnabled());

        // A video sent from another app, while the folder's second one plays, is a folder of one.
        activity.findViewById(R.id.vNextButton).performClick();
        // Pause, newIntent and resume hand the Harbor intent to the running activity, which then
        // treats Harbor as a folder of one.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(new File(TEST_VIDEOS, "Movies/Harbor.mp4")))).resume();
        // Clearing earlier toasts makes the assertion below see only the one from this Prev.
        ShadowToast.reset();
        activity.findViewById(R.id.vPrevButton).performClick();
        assertEquals("Это первое видео в папке.", ShadowToast.getTextOfLatestToast());
        assertEquals("Harbor", text(activity, R.id.titleTextView));
    }

    @Test
    public void opensVideosThatOtherAppsSend() throws Exception {
        MediaProvider.scan(TEST_VIDEOS);
        // This file is created after the scan, so it has no provider row and nothing registered
        // for the decoder.
        File unlisted = broken("Download/clip.mp4");
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(TEST_VIDEOS, "Movies/Harbor.mp4")), "video/mp4");
        // The manifest's intent filter resolves ACTION_VIEW of video/mp4 to VideoActivity.
        assertEquals(VideoActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // setup() runs create through visible without settle, unlike launch.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, view).setup();
        VideoActivity activity = controller.get();
        assertEquals("Harbor", text(activity, R.id.titleTextView));
        // Harbor's duration of 65 s shows as 00:01:05.
        assertEquals("00:01:05", text(activity, R.id.timeDurationTextView));

        // For the unlisted file there is no title and a zero duration, yet its path still goes to
        // the VideoView.
        controller.pause().newIntent(new Intent(view).setData(Uri.fromFile(unlisted))).resume();
        assertEquals("", text(activity, R.id.titleTextView));
        assertEquals("00:00:00", text(activity, R.id.timeDurationTextView));
        assertEquals(unlisted.getPath(),
                shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
    }
}
