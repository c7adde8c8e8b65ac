package com.dranozo.android.phone.update;

import android.content.Context;
import android.util.Xml;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * 检查新版本：读取服务器上的更新说明（UpdateServer.xml），与本机版本号比较。
 *
 * The file looks like
 * <pre>
 * &lt;update&gt;
 *   &lt;versionCode&gt;2&lt;/versionCode&gt;
 *   &lt;versionName&gt;1.1&lt;/versionName&gt;
 *   &lt;description&gt;What is new&lt;/description&gt;
 * &lt;/update&gt;
 * </pre>
 * A higher versionCode than the installed one is a new version.
 */
public class AppUpdateChecker {
    private final Context context;
    private final UpdateCallback callback;

    public AppUpdateChecker(Context context, UpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Stores whether there is a new version (ConfigCenter.hasNewVersion) and the date of the
     * check, then calls back with the file's text. A failed download or a bad file calls nothing
     * back. Unless silent, the user is told when the check fails or finds no new version.
     */
    public void checkUpdate(final boolean silent) {
        HttpHelper.post(new ConfigCenter().getUpdateServerUrl(), null, new HttpCallback(context) {
            @Override
            public void onSuccess(String content) {
                UpdateInfo info;
                try {
                    info = parse(content);
                } catch (Exception e) {
                    onFailure(e.getMessage());
                    return;
                }
                ConfigCenter config = new ConfigCenter();
                boolean newer = info.versionCode > installedVersionCode();
                config.setHasNewVer(newer);
                config.setSysUpLastDate(DateTime.now());
                if (!newer && !silent)
                    Toast.makeText(context, context.getString(R.string.isNewestVersion), Toast.LENGTH_SHORT).show();
                callback.onUpdateChecked(info);
            }

            @Override
            public void onFailure(String message) {
                if (!silent)
                    Toast.makeText(context, context.getString(R.string.checkUpdateFail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private int installedVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private static UpdateInfo parse(String xml) throws Exception {
        UpdateInfo info = new UpdateInfo();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "versionCode":
                        info.versionCode = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "versionName":
                        info.version = parser.nextText().trim();
                        break;
                    case "description":
                        info.description = parser.nextText().trim();
                        break;
                }
            }
            event = parser.next();
        }
        return info;
    }

    public interface UpdateCallback {
        void onUpdateChecked(UpdateInfo updateInfo);
    }

    public static class UpdateInfo {
        public int versionCode;
        public String version = "";
        public String description = "";
    }
}
