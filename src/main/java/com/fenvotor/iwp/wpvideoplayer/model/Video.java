package com.fenvotor.iwp.wpvideoplayer.model;

import android.graphics.drawable.BitmapDrawable;

import java.io.Serializable;

/**
 * One video file: its MediaStore title and path, its duration as shown ("HH:MM:SS  ") and its
 * thumbnail. The thumbnail can't be serialized, so it doesn't travel in an Intent.
 */
public class Video implements Serializable {
    private String title;
    private String filePath;
    private String duration;
    private transient BitmapDrawable bitmapDrawable;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public BitmapDrawable getBitmapDrawable() {
        return bitmapDrawable;
    }

    public void setBitmapDrawable(BitmapDrawable bitmapDrawable) {
        this.bitmapDrawable = bitmapDrawable;
    }
}
