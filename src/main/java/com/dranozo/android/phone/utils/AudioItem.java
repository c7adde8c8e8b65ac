/*
 * Holds one sound's display name and path; both start as empty strings, not null.
 */
package com.dranozo.android.phone.utils;

/**
 * 一个提醒声音：显示名称和文件路径（或铃声 Uri）。
 */
public class AudioItem {
    private String name = "";
    private String path = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
