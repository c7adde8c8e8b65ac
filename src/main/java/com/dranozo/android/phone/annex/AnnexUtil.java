package com.dranozo.android.phone.annex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.entity.Thing;
import com.dranozo.sys.Database;
import com.dranozo.utils.Crypter;
import com.dranozo.utils.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 附件（备注中的图片）文件。
 * Annex files lie directly in the annex folder (getRootPath) under unique names and are referenced
 * from remarks as <img tag='attAnnex' src='file:///path?t=...'>. The folder also holds the web
 * editor page (webedit/) and decrypted copies for showing encrypted things (temp/).
 */
public class AnnexUtil {
    private static final Pattern ANNEX_SRC = Pattern.compile("src='file://(/[^'?]*)[^']*'");

    /**
     * What a tap in the remark editor hit.
     */
    public enum AnnexType {Text, Image, Link}

    /**
     * The annex folder, ending with "/"; made when missing.
     */
    public static String getRootPath(Context context) {
        File dir = context.getExternalFilesDir("annex");
        if (dir == null)
            dir = new File(context.getFilesDir(), "annex");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    private static File getTempDir(Context context) {
        File dir = new File(getRootPath(context), "temp");
        dir.mkdirs();
        return dir;
    }

    /**
     * A path for a new annex file with the given extension, e.g. "jpg".
     */
    public static String newAnnexPath(Context context, String extension) {
        return getRootPath(context) + UUID.randomUUID().toString().replace("-", "") + "." + extension;
    }

    /**
     * Makes sure the annex folder and the web editor page in it exist.
     */
    public void init(Context context) {
        new ConfigCenter().copyWebEditAssets(context, false);
    }

    /**
     * Copies a picked or shared file into the annex folder, so the remark does not depend on the
     * source staying available. Returns the copy's file URI, or null when it cannot be read.
     */
    public Uri importUri(Context context, Uri uri) {
        String extension = null;
        if ("file".equals(uri.getScheme()))
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        else
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File copy = new File(newAnnexPath(context, extension == null || extension.isEmpty() ? "jpg" : extension));
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                writeFile(copy, in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            copy.delete();
            return null;
        }
        return Uri.fromFile(copy);
    }

    /**
     * The file path of a file URI, or of a media store item; null when there is none.
     */
    public String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null)
            return null;
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Size in bytes.
     */
    public long getFileSize(File file) {
        return file.length();
    }

    /**
     * Writes the bitmap as JPEG (PNG for a ".png" path) to path. Returns its file URI, or null on
     * failure.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * The image at uri, or null for no uri or an unreadable image.
     */
    public static Bitmap getBitmap(Context context, Uri uri) {
        if (uri == null)
            return null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After an edit is saved, annex files that no thing refers to any more (images the edit took
     * out) are deleted. Saving a new thing leaves no such files in the store.
     */
    public void saveThingAnnex(Context context, Thing thing, boolean isEdit) {
        if (isEdit)
            deleteUnusedAnnexes(context);
    }

    /**
     * After the recycle bin is emptied, the annex files of the deleted things are deleted, and any
     * other annex file no thing refers to.
     */
    public void deleteRecycleAnnexes(Context context) {
        deleteUnusedAnnexes(context);
    }

    private void deleteUnusedAnnexes(Context context) {
        StringBuilder remarks = new StringBuilder();
        Cursor c = Database.get().rawQuery("SELECT [Remark], [IsEncrypt] FROM [tbThing]", null);
        try {
            while (c.moveToNext()) {
                String remark = c.getString(0);
                if (remark == null)
                    continue;
                // The file names of an encrypted remark are only readable after decryption.
                if (c.getInt(1) != 0) {
                    try {
                        remark = new Crypter().decrypt(remark, Crypter.getKey());
                    } catch (Exception e) {
                        // Its file names cannot be read, so no file is deleted this time.
                        return;
                    }
                }
                remarks.append(remark);
            }
        } finally {
            c.close();
        }
        File[] files = new File(getRootPath(context)).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && remarks.indexOf(files[i].getName()) < 0)
                files[i].delete();
        }
    }

    /**
     * Deletes the decrypted copies made for showing encrypted things.
     */
    public void clearTempAnnexes(Context context) {
        File[] files = getTempDir(context).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }

    /**
     * For an encrypted thing whose remark is already decrypted: the annex files of an encrypted
     * thing hold their bytes as Crypter text of the Base64 form. Each one is decrypted into the
     * temp folder and the remark points at the copy. Files that do not decrypt stay as they are.
     */
    public static void decryptAnnex(Context context, Thing thing) {
        Matcher m = ANNEX_SRC.matcher(thing.getRemark());
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String path = m.group(1);
            String replacement = m.group();
            try {
                File source = new File(path);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                InputStream in = new FileInputStream(source);
                try {
                    HttpHelper.copy(in, text);
                } finally {
                    in.close();
                }
                byte[] plain = Base64.decode(new Crypter().decrypt(text.toString("UTF-8"), Crypter.getKey()), Base64.NO_WRAP);
                File copy = new File(getTempDir(context), source.getName());
                OutputStream out = new FileOutputStream(copy);
                try {
                    out.write(plain);
                } finally {
                    out.close();
                }
                replacement = "src='file://" + copy.getPath() + "'";
            } catch (Exception e) {
                // Not encrypted or unreadable: the original file is shown.
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        thing.setRemark(sb.toString());
    }

    private static void writeFile(File file, InputStream in) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            HttpHelper.copy(in, out);
        } finally {
            out.close();
        }
    }
}
