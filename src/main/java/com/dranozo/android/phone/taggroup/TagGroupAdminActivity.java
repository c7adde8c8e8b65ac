/*
 * Hosts the tag group admin fragment in non-select mode below a back button that finishes the
 * activity. On a fresh start it adds the fragment under a fixed tag. On re-creation it finds the
 * fragment by that tag and sets itself as listener again, because the fragment keeps its listener
 * only in a field. Back first leaves the fragment's edit mode before closing.
 */
package com.dranozo.android.phone.taggroup;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.entity.TagGroup;

/**
 * 标签分组管理
 */
public class TagGroupAdminActivity extends SwipeBackActivity implements TagGroupAdminFragment.GroupSelectListener {
    private TagGroupAdminFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_group_admin_activity);
        findViewById(R.id.pv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TagGroupAdminActivity.this.finish();
            }
        });

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = TagGroupAdminFragment.newInstance(this, false);
            transaction.replace(R.id.main_content, fragment, "TagGroupFragment");
            transaction.commitAllowingStateLoss();
        } else {
            // The same tag used in the add step lets the restored fragment be found after
            // re-creation.
            fragment = (TagGroupAdminFragment) getSupportFragmentManager().findFragmentByTag("TagGroupFragment");
            if (fragment != null) fragment.setListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves edit mode, and a second one closes the activity.
        if (fragment != null && fragment.isEditing()) {
            fragment.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * In non-select mode the fragment opens the edit dialog on a tap instead of reporting a
     * selection, so nothing reaches this method from it.
     */
    @Override
    public void onGroupSelected(TagGroup group) {
    }
}
