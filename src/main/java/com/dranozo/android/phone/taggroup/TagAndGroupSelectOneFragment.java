/*
 * Shows a dialog with three tabs (tags, tag groups and an outline of things), and each tab's child
 * fragment reports its choice back to this dialog as its listener. For a chosen tag, group or
 * thing, the dialog builds a ThingListParam whose type names the kind and whose factor carries the
 * id. It hands that param to the ThingListCallback given at creation and then dismisses itself.
 * The select range is stored in the arguments, so it survives re-creation. The callback lives only
 * in a field and is cleared on detach.
 */
package com.dranozo.android.phone.taggroup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.outline.OutLineFragment;
import com.dranozo.android.phone.tag.TagSelectOneFragment;
import com.dranozo.android.phone.thinglist.ThingListParam;
import com.dranozo.entity.Tag;
import com.dranozo.entity.TagGroup;
import com.dranozo.entity.Thing;

/**
 * 选择标签和分组Fragment
 */
public class TagAndGroupSelectOneFragment extends DialogFragment implements OutLineFragment.OutlineFragmentListener, TagSelectOneFragment.OnTagSelectListener, TagGroupAdminFragment.GroupSelectListener {
    /**
     * The range is written both to the arguments (by enum name) and to the field. The callback is
     * set only on the field, so an instance the system re-creates has no callback: a selection
     * then only dismisses the dialog.
     */
    public static TagAndGroupSelectOneFragment newInstance(ThingListCallback listener, TagSelectOneFragment.SelectRange range) {
        TagAndGroupSelectOneFragment fragment = new TagAndGroupSelectOneFragment();
        Bundle args = new Bundle();
        args.putString("selectRange",range.name());
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.selectRange = range;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Restores the range from the enum name saved by newInstance, which overrides the
            // field's default of All.
            selectRange = TagSelectOneFragment.SelectRange.valueOf(getArguments().getString("selectRange"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 加载布局
        View outerView = inflater.inflate(R.layout.tag_group_select_one_fragment, container,false);

        TabLayout tabs = (TabLayout) outerView.findViewById(R.id.tabs);
        ViewPager pagers = (ViewPager) outerView.findViewById(R.id.vp_view);
        // With three pages, a limit of 3 keeps every tab's fragment alive once created, so
        // switching tabs does not rebuild them.
        pagers.setOffscreenPageLimit(3);
        pagers.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            private String[] titles = { getString(R.string.myTag),getString(R.string.tagGroup),getString(R.string.goal)};

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Fragment getItem(int position) {
                // Positions follow the titles array: 0 is tags, 1 is tag groups, and the default
                // branch serves position 2, the outline.
                switch (position){
                    case 0:
                        return TagSelectOneFragment.newInstance(TagAndGroupSelectOneFragment.this,false,true,selectRange,true,false);
                    case 1:
                        return TagGroupAdminFragment.newInstance(TagAndGroupSelectOneFragment.this, true);
                    default:
                        return OutLineFragment.newInstance(TagAndGroupSelectOneFragment.this,true);
                }
            }
        });
        tabs.setupWithViewPager(pagers);
        pagers.setCurrentItem(0);
        return outerView;
    }

    @Override
    public void onDataLoaded() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the callback here means a selection arriving after detach sends nothing.
        listener = null;
    }

    @Override
    public void onTagSelected(Tag tag) {
        // A null tag or a missing callback sends nothing, but the dialog is still dismissed. The
        // group and thing handlers below follow the same rule.
        if (tag != null && listener != null) {
            ThingListParam para = new ThingListParam();
            para.setType(ThingListParam.ThingListType.Tag);
            para.setFactor(tag.getTagId());
            listener.onParamSelected(para);
        }
        dismiss();
    }

    @Override
    public void onGroupSelected(TagGroup group) {
        if (group != null && listener != null) {
            ThingListParam para = new ThingListParam();
            para.setType(ThingListParam.ThingListType.TagGroup);
            para.setFactor(group.getGroupId());
            listener.onParamSelected(para);
        }
        dismiss();
    }

    @Override
    public void onThingSelected(Thing thing) {
        if (thing != null && listener != null) {
            ThingListParam para = new ThingListParam();
            para.setType(ThingListParam.ThingListType.Thing);
            // The factor joins two ids with a comma, for example thing id 12 and recur id 3 give
            // "12,3".
            para.setFactor(thing.getThingId() + "," + thing.getRecurId());
            listener.onParamSelected(para);
        }
        dismiss();
    }

    public interface ThingListCallback {
        void onParamSelected(ThingListParam param);
    }

    private ThingListCallback listener;

    private TagSelectOneFragment.SelectRange selectRange = TagSelectOneFragment.SelectRange.All;
}
