package com.dranozo.android.phone.tag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dranozo.android.phone.app.BaseActivity;

/**
 * Tag administration screen. TagAdminFragment draws itself as a full-screen dialog, and the
 * screen closes when that dialog does.
 */
public class TagAdminActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                if (f instanceof TagAdminFragment && !isChangingConfigurations()) finish();
            }
        }, false);

        // After recreation the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            new TagAdminFragment().show(getSupportFragmentManager(), "tagAdminFrag");
        }
    }
}
