/*
 * Stand-in for the phone's video decoder behind MediaMetadataRetriever and ThumbnailUtils, which
 * Robolectric lacks: jcodec reads a file's duration, size and middle frame, and they are handed to
 * Robolectric's ShadowMediaMetadataRetriever under the data sources that the app's calls use.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.scale.ColorUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class Decoder {

    /**
     * A file that jcodec can't decode gets a word on why, and nothing to read from it.
     */
    public static void read(File file) {
        String path = file.getAbsolutePath();
        try {
            MovieBox movie = MP4Util.parseMovie(file);
            long duration = movie.getDuration() * 1000 / movie.getTimescale();
            Picture frame = FrameGrab.getFrameAtSec(file, duration / 2000.0);
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            int width = frame.getCroppedWidth();
            int height = frame.getCroppedHeight();
            byte[] data = rgb.getPlaneData(0);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = 3 * (y * frame.getWidth() + x);
                    pixels[y * width + x] = Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128);
                }
            }
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                    RuntimeEnvironment.getApplication(), Uri.parse(path)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            ShadowMediaMetadataRetriever.addMetadata(path,
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            ShadowMediaMetadataRetriever.addMetadata(path,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(path,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
            ShadowMediaMetadataRetriever.addFrame(path, duration * 1000 / 2,
                    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        } catch (Exception e) {
            System.err.println("The decoder can't read " + path + ": " + e);
        }
    }
}
