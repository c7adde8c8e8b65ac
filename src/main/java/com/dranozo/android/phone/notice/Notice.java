/*
 * A mutable in-app notice record with plain getters and setters; its identity rests on the id
 * alone, which starts as "" and is what equals and hashCode compare.
 */
package com.dranozo.android.phone.notice;

import java.util.Calendar;

/**
 * 站内消息：内容为 HTML；readed 为已读标记，checked 为列表中的选中状态（不保存）。
 */
public class Notice {
    /**
     * Must stay non-null, since equals and hashCode both call methods on it.
     */
    private String id = "";
    private String title = "";
    private String content;
    private Calendar time;
    private boolean readed;
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Two notices are the same notice when their ids are equal (NoticeHelper.del removes by this).
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Notice && id.equals(((Notice) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: notices equal by id hash alike, so hashed sets keep one entry
        // per id.
        return id.hashCode();
    }
}
