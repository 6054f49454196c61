package com.fenvotor.iwp.wpvideoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads a PNG in a directory of the app's private storage.
 */
public class ImageSaver {
    private Context context;
    private String directoryName;
    private String fileName;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    /**
     * Saves nothing when there is no image, as when a video can't be decoded.
     */
    public void save(Bitmap bitmapImage) {
        if (bitmapImage == null) {
            return;
        }
        File file = createFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file isn't there.
     */
    public Bitmap load() {
        File file = createFile();
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private File createFile() {
        return new File(new File(context.getFilesDir(), directoryName), fileName);
    }
}
