/*
 * Unlike Matisse, which opens its own grid and checks filters as each image is chosen, forResult
 * leaves the choice to the system picker and only parks the filters and limit in Matisse's static
 * fields for obtainPathResult to apply once the result comes back.
 */
package com.zhihu.matisse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for com.zhihu.matisse.SelectionCreator of the Matisse image picker: gathers the
 * options of one pick and starts the system's image picker. Options that only concern Matisse's
 * own grid (numbering, theme, orientation, thumbnails, camera cell) have no effect here.
 */
public final class SelectionCreator {
    private final Matisse matisse;
    private final List<Filter> filters = new ArrayList<>();
    private int maxSelectable = 1;

    SelectionCreator(Matisse matisse) {
        this.matisse = matisse;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        return this;
    }

    public SelectionCreator theme(int themeId) {
        return this;
    }

    public SelectionCreator addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        return this;
    }

    public void forResult(int requestCode) {
        Matisse.context = matisse.activity.getApplicationContext();
        Matisse.filters = filters;
        Matisse.maxSelectable = maxSelectable;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        try {
            matisse.activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            matisse.activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
        }
    }
}
