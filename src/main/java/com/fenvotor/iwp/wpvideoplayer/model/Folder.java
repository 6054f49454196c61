package com.fenvotor.iwp.wpvideoplayer.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A folder of videos: its name, its path, how many videos it holds and their paths, and the videos
 * read from them for VideoActivity to step through.
 */
public class Folder implements Serializable {
    private String name;
    private String fullPath;
    private int count;
    private ArrayList<String> arrayList;
    private ArrayList<Video> videoArrayList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<String> getArrayList() {
        return arrayList;
    }

    public void setArrayList(ArrayList<String> arrayList) {
        this.arrayList = arrayList;
    }

    public ArrayList<Video> getVideoArrayList() {
        return videoArrayList;
    }

    public void setVideoArrayList(ArrayList<Video> videoArrayList) {
        this.videoArrayList = videoArrayList;
    }
}
