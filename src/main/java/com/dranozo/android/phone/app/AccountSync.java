/*
 * Compares the file names the server lists for the account with the plain files in the local
 * attachment folder, uploads the local-only ones and downloads the server-only ones, then reports
 * a single result. sync posts the list request, and its callback parses the names and hands them
 * to transfer. transfer sends one request per file, and each reply goes through done, which counts
 * pending down and calls finish at zero. The static syncing flag keeps runs from overlapping and
 * is cleared on every ending path. The pending and error fields belong to the shared instance and
 * are reset at the start of each transfer.
 */
package com.dranozo.android.phone.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附件同步：附件文件是 AnnexUtil.getRootPath 下的普通文件（子文件夹如 webedit 不同步）。
 * 本机有而服务器没有的上传，服务器有而本机没有的下载。
 *
 * Wire format (user = the account, pw = its plain password):
 *   list      POST ConfigCenter.getAnnexDownloadListUrl() form {user, pw}
 *             -> JSON array of the file names the server holds for the account, e.g. ["a.jpg"];
 *             "-5" when user or password is wrong.
 *   upload    POST ConfigCenter.getAnnexUploadUrl() + "?user=..&pw=.." multipart/form-data, field
 *             "file" with the file name -> "1" when stored.
 *   download  POST ConfigCenter.getAnnexFileUrl() form {user, pw, name} -> the file's bytes in
 *             Base64.
 */
public class AccountSync {
    /**
     * The one shared instance, so pending and error are per run, not per caller.
     */
    private static AccountSync instance = new AccountSync();
    /**
     * Set when a run starts and cleared when the list request fails, when the list cannot be
     * parsed, and in finish; reset lets a caller clear it without waiting for a callback.
     */
    private static boolean syncing = false;

    /**
     * Number of transfer replies still outstanding; finish runs when it reaches zero.
     */
    private int pending;
    /**
     * Message of the most recent failed transfer, or null while every transfer so far has
     * succeeded; a later failure overwrites an earlier one.
     */
    private String error;

    public static AccountSync getInstance() {
        return instance;
    }

    public static void reset() {
        syncing = false;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * Starts a run; false when one is already going, or when attachments sync only on Wi-Fi and
     * the device is on another network. The callback comes on the main thread.
     */
    public boolean sync(final Context context, final SyncCallback callback) {
        // Neither check touches syncing, so a refused call leaves the state as it was.
        if (syncing || (new ConfigCenter().isAnnexWifiOnly() && !isWifi(context)))
            return false;
        syncing = true;
        // The same user and pw are reused by transfer, both in the upload query and as the base of
        // each download form.
        final Map<String, String> form = new HashMap<>();
        form.put("user", ConfigCenter.getDefUser());
        form.put("pw", ConfigCenter.getUserPw());
        HttpHelper.post(ConfigCenter.getAnnexDownloadListUrl(), form, new HttpCallback(context) {
            @Override
            public void onSuccess(String content) {
                List<String> serverFiles = new ArrayList<>();
                try {
                    // Any answer that is not a JSON array, such as "-5", throws here and ends the
                    // run before anything is transferred.
                    JSONArray names = new JSONArray(content);
                    for (int i = 0; i < names.length(); i++)
                        serverFiles.add(names.getString(i));
                } catch (JSONException e) {
                    syncing = false;
                    callback.onFailure(new SyncResult(content.trim().equals("-5") ? -5 : -1, content, true));
                    return;
                }
                transfer(context, form, serverFiles, callback);
            }

            @Override
            public void onFailure(String message) {
                syncing = false;
                callback.onFailure(new SyncResult(-1, message, true));
            }
        });
        return true;
    }

    private void transfer(Context context, Map<String, String> form, List<String> serverFiles, final SyncCallback callback) {
        final File dir = new File(AnnexUtil.getRootPath(context));
        List<File> uploads = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable; the loop then treats it
        // as empty, so every server file is downloaded.
        File[] files = dir.listFiles();
        List<String> localFiles = new ArrayList<>();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].isFile())
                continue;
            localFiles.add(files[i].getName());
            // Names are compared exactly; local a.jpg and b.jpg against server b.jpg and c.jpg
            // give uploads [a.jpg], downloads [c.jpg] and pending 2.
            if (!serverFiles.contains(files[i].getName()))
                uploads.add(files[i]);
        }
        List<String> downloads = new ArrayList<>(serverFiles);
        downloads.removeAll(localFiles);

        // Set before the first request goes out, so each reply's decrement counts against the full
        // total.
        pending = uploads.size() + downloads.size();
        error = null;
        // With nothing to move, the run finishes at once as a success and the last sync time is
        // stored.
        if (pending == 0) {
            finish(callback);
            return;
        }
        String uploadUrl;
        try {
            // The upload body is multipart, so the credentials go URL-encoded in the query; UTF-8
            // is a charset every Java platform supports, so the catch only rethrows unchecked.
            uploadUrl = ConfigCenter.getAnnexUploadUrl() + "?user=" + URLEncoder.encode(form.get("user"), "UTF-8")
                    + "&pw=" + URLEncoder.encode(form.get("pw"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (File file : uploads) {
            HttpHelper.upload(uploadUrl, file, new HttpCallback(context) {
                @Override
                public void onSuccess(String content) {
                    // Any reply other than "1" counts as a failure, with the reply itself as the
                    // message.
                    done(content.trim().equals("1") ? null : content, callback);
                }

                @Override
                public void onFailure(String message) {
                    done(message, callback);
                }
            });
        }
        for (final String name : downloads) {
            // A copy per request, so each download form carries only its own name.
            Map<String, String> request = new HashMap<>(form);
            request.put("name", name);
            HttpHelper.post(ConfigCenter.getAnnexFileUrl(), request, new HttpCallback(context) {
                @Override
                public void onSuccess(String content) {
                    try {
                        FileOutputStream out = new FileOutputStream(new File(dir, name));
                        try {
                            // Malformed Base64 throws IllegalArgumentException, which is caught
                            // together with IOException and reported through done; the stream is
                            // closed in either case.
                            out.write(Base64.decode(content, Base64.DEFAULT));
                        } finally {
                            out.close();
                        }
                        done(null, callback);
                    } catch (IOException | IllegalArgumentException e) {
                        done(e.getMessage(), callback);
                    }
                }

                @Override
                public void onFailure(String message) {
                    done(message, callback);
                }
            });
        }
    }

    private void done(String failure, SyncCallback callback) {
        if (failure != null)
            error = failure;
        // Each reply decrements exactly once, so finish runs only when the last outstanding
        // transfer has answered.
        if (--pending == 0)
            finish(callback);
    }

    /**
     * The run counts as done only when every file went through; code 0 carries the last error.
     */
    private void finish(SyncCallback callback) {
        // Cleared before the callback, so the callback already sees isSyncing false.
        syncing = false;
        // The last annex sync time moves only when no transfer failed, so a partly failed run does
        // not count as a sync.
        if (error == null)
            new ConfigCenter().setAnnexLastSyncTime(Calendar.getInstance());
        callback.onSuccess(new SyncResult(error == null ? 1 : 0, error == null ? "" : error, true));
    }

    private boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false, so a Wi-Fi-only
        // setting also blocks sync while offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
