/*
 * The start: runs the app on the phone that Robolectric plays, with the videos under -Dvideos
 * (the test videos by default) scanned onto it and the storage permission granted, as a user
 * tapping Allow would. It prints what the launcher screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dvideos=DIR
 */
package phone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotor.iwp.wpvideoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaProvider.scan(new File(System.getProperty("videos",
                StartApp.class.getResource("/videos").getPath())));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).get();
        ListView listView = activity.findViewById(R.id.listView);
        for (int i = 0; i < listView.getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            System.out.println(((TextView) row.findViewById(R.id.nameTextView)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.countTextView)).getText());
        }
        TextView found = activity.findViewById(R.id.foundTextView);
        if (found.getVisibility() == View.VISIBLE) {
            System.out.println(found.getText());
        }
    }

    /**
     * Starts an activity as the phone does, but lets the work that its onCreate starts on other
     * threads end before the screen is laid out.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        settle();
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * Waits for the app's threads to end, then runs what they handed to the main thread, until
     * that starts no more threads.
     */
    public static void settle() {
        boolean waited = true;
        while (waited) {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().matches("Background|Thread-\\d+") && thread.isAlive()) {
                    try {
                        thread.join(20000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    if (thread.isAlive()) {
                        throw new IllegalStateException(thread.getName() + " runs on after 20 s");
                    }
                    waited = true;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
