/*
 * Keeps notices in a private XML file with one notice element each: id, title, time and a "1"/"0"
 * read flag as attributes, and the content as element text. Every change reads the whole file
 * through getAll, edits the list in memory and rewrites the whole file through writeXml. It holds
 * the static FILE_LOCK while doing so, so changes made through separate NoticeHelper instances
 * don't interleave. parseDownloadNotices turns downloaded JSON into notices and appends them on a
 * background thread.
 */
package com.dranozo.android.phone.notice;

import android.content.Context;
import android.text.Html;
import android.util.Xml;

import com.dranozo.utils.DateTime;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class NoticeHelper {
    private final static String NOTICE_FILE = "Notice.xml";
    private final static Object FILE_LOCK = new Object();

    /**
     * Parses the file with a pull parser and returns what it read. A missing or unreadable file is
     * caught and yields an empty list, or the notices parsed before the failure. With needContent
     * false the content text is not read, which is how the list screen loads notices.
     */
    public List<Notice> getAll(Context context, boolean needContent) {
        List<Notice> notices = new ArrayList<>();
        InputStream in = null;
        try {
            in = context.openFileInput(NOTICE_FILE);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String eleName = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("notice".equals(eleName)) {
                            Notice notice = new Notice();
                            notice.setId(parser.getAttributeValue("", "id"));
                            notice.setTitle(parser.getAttributeValue("", "title"));
                            // Any flag other than "1", including a missing one, counts as unread.
                            notice.setReaded("1".equals(parser.getAttributeValue("", "flag")));
                            notice.setTime(DateTime.parse(parser.getAttributeValue("", "time")));
                            notice.setChecked(false);
                            if (needContent) {
                                // nextText moves the parser to the notice's end tag and returns
                                // the text in between.
                                notice.setContent(parser.nextText());
                            }
                            notices.add(notice);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return notices;
    }

    public int getNotReadCount(Context context) {
        List<Notice> notices = getAll(context,false);
        int notReadCount = 0;
        if (notices != null) {
            for (Notice notice : notices) {
                if (!notice.isReaded()) {
                    notReadCount++;
                }
            }
        }
        return notReadCount;
    }

    /**
     * Returns null when no notice matches; every notice is loaded with content just to find one.
     */
    public Notice get(Context context, String id) {
        List<Notice> notices = getAll(context,true);
        for (Notice notice : notices) {
            if (notice.getId().equals(id)) {
                return notice;
            }
        }
        return null;
    }

    /**
     * Appends without checking ids, so a notice downloaded twice is stored twice.
     */
    private boolean insert(Context context, List<Notice> newNotices) {
        synchronized (FILE_LOCK) {
            List<Notice> notices = getAll(context,true);
            notices.addAll(newNotices);
            return writeXml(context, notices);
        }
    }

    public void setReaded(Context context, String noticeId) {
        synchronized (FILE_LOCK) {
            List<Notice> notices = getAll(context,true);
            for (Notice notice : notices) {
                if (notice.getId().equals(noticeId)) {
                    notice.setReaded(true);
                }
            }
            // The file is rewritten even when no id matched, and the write result is ignored.
            writeXml(context, notices);
        }
    }

    public boolean del(Context context, List<Notice> tmpNotices) {
        synchronized (FILE_LOCK) {
            List<Notice> notices = getAll(context,true);
            for (Notice tmp : tmpNotices) {
                // getAll builds new Notice objects, so removal here depends on Notice.equals
                // matching the caller's objects.
                notices.remove(tmp);
            }
            return writeXml(context, notices);
        }
    }

    public boolean clear(Context context) {
        synchronized (FILE_LOCK) {
            // Writing an empty list leaves a file holding only an empty notices root.
            List<Notice> notices = new ArrayList<>();
            return writeXml(context, notices);
        }
    }

    /**
     * Returns how many notices the JSON array held. If any element fails to parse it returns 0 and
     * stores nothing, because the count is only set after the whole loop finishes. The count is
     * returned before the background insert has written the file.
     */
    public int parseDownloadNotices(final Context context, String jsonStr) {
        int newNoticeCount = 0;
        try {
            JSONArray array = new JSONArray(jsonStr);
            int length = array.length();
            final List<Notice> newNotices = new ArrayList<>();
            int i;
            for (i = 0; i < length; i++) {
                JSONObject json = array.getJSONObject(i);
                Notice notice = new Notice();
                notice.setId(json.getString("id"));
                notice.setTitle(json.getString("title"));
                String noticeBody = "";
                // The HTML body is stored as plain text. The fromHtml overload that takes flags
                // exists from API 24 on, so the one-argument form is used below that.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    noticeBody = Html.fromHtml(json.getString("body"),0).toString();
                } else {
                    noticeBody = Html.fromHtml(json.getString("body")).toString();
                }
                notice.setContent(noticeBody);
                notice.setTime(DateTime.parse(json.getString("time")));
                notice.setReaded(false);
                newNotices.add(notice);
            }
            // After a full loop i equals length, e.g. 3 for a three-element array.
            newNoticeCount = i;

            if (newNoticeCount >= 1) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        insert(context, newNotices);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newNoticeCount;
    }

    private boolean writeXml(Context context, List<Notice> notices) {
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the existing file, so the list passed in becomes the entire
            // stored set.
            out = context.openFileOutput(NOTICE_FILE, Context.MODE_PRIVATE);
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "notices");
            if (notices != null) {
                for (Notice notice : notices) {
                    serializer.startTag("", "notice");
                    serializer.attribute("", "id", notice.getId());
                    serializer.attribute("", "title", notice.getTitle());
                    // The time is stored as toDateTimeString text and read back by
                    // DateTime.parse, so both must use the same format.
                    serializer.attribute("", "time", DateTime.toDateTimeString(notice.getTime()));
                    serializer.attribute("", "flag", (notice.isReaded() ? "1" : "0"));
                    serializer.text(notice.getContent());
                    serializer.endTag("", "notice");
                }
            }
            serializer.endTag("", "notices");
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns false, which del and clear callers report to the user.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
