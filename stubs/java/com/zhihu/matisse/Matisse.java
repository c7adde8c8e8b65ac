package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zhihu.matisse.filter.Filter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stands in for com.zhihu.matisse.Matisse, the image picker: the pick is made by the system's own
 * picker (ACTION_GET_CONTENT for images), and obtainPathResult turns its result into local file
 * paths, dropping images that a filter of the pick refuses.
 */
public final class Matisse {
    // What the last forResult asked for; the result arrives later as a bare Intent.
    static Context context;
    static List<Filter> filters = new ArrayList<>();
    static int maxSelectable = 1;

    final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this);
    }

    /**
     * Paths of the picked images. A picked file URI gives its own path; content is copied into
     * the cache folder first. Images over the count asked for or refused by a filter are left out.
     */
    public static List<String> obtainPathResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++)
                uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            if (paths.size() >= maxSelectable)
                break;
            String path = toPath(uri, paths.size());
            if (path != null && passesFilters(path))
                paths.add(path);
        }
        return paths;
    }

    private static String toPath(Uri uri, int index) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if (context == null)
            return null;
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File dir = new File(context.getCacheDir(), "matisse");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "_" + index + "." + (ext == null ? "jpg" : ext));
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            file.delete();
            return null;
        }
        return file.getPath();
    }

    private static boolean passesFilters(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        long size = new File(path).length();
        for (Filter filter : filters) {
            String refusal = filter.filter(context, options.outWidth, options.outHeight, size);
            if (refusal != null) {
                if (context != null)
                    Toast.makeText(context, refusal, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }
}
