/*
 * Merges one tag into another. The user picks a source ("from") and a target ("to") tag, each
 * through a TagSelectOneFragment shown under the name "tagSelectFrag". OK then asks
 * TagSys.mergeTag to combine them. isFrom records which side the open selector will fill, and
 * onTagSelected uses it to store the picked tag and show its full name. Tag ids and isFrom are
 * saved across recreation, and onCreate reconnects a selector that is still showing to this
 * fragment.
 */
package com.dranozo.android.phone.tag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

public class TagMargeFragment extends DialogFragment implements View.OnClickListener, TagSelectOneFragment.OnTagSelectListener {

    /**
     * fromTag may be preset by newInstance; toTag starts unset.
     */
    private Tag fromTag;
    private Tag toTag;
    private TextView fromText;
    private TextView toText;
    /**
     * True means the next selection fills the "from" side.
     */
    private boolean isFrom = true;

    public static TagMargeFragment newInstance(Tag fromTag) {
        TagMargeFragment fragment = new TagMargeFragment();
        fragment.fromTag = fromTag;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String ftagId = savedInstanceState.getString("fromTagId");
            String ttagId = savedInstanceState.getString("toTagId");
            isFrom = savedInstanceState.getBoolean("isFrom");
            // Tags are looked up again by id through TagSys instead of being kept as objects in
            // the bundle.
            if (ftagId != null)
                fromTag = TagSys.getTag(ftagId);
            if (ttagId != null)
                toTag = TagSys.getTag(ttagId);

            // Registering this fragment as the listener of a selector still shown under
            // "tagSelectFrag" lets that selector's pick reach the recreated dialog.
            TagSelectOneFragment fragment = (TagSelectOneFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag(
                            "tagSelectFrag");
            if (fragment != null) {
                fragment.setListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_marge_fragment, container,
                false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        view.findViewById(R.id.ly_from).setOnClickListener(this);
        view.findViewById(R.id.ly_to).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.textView_title)).setText(getString(R.string.tag) + getString(R.string.merge));

        fromText = (TextView) view.findViewById(R.id.textView_from);
        toText = (TextView) view.findViewById(R.id.textView_to);

        fromText.setText(fromTag == null ? "" : fromTag.getFullName());
        toText.setText(toTag == null ? "" : toTag.getFullName());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A side that is not set is saved as an empty id.
        outState.putString("fromTagId", fromTag == null ? "" : fromTag.getTagId());
        outState.putString("toTagId", toTag == null ? "" : toTag.getTagId());
        outState.putBoolean("isFrom", isFrom);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                this.dismiss();
                break;
            case R.id.button_ok:
                margeTag();
                break;
            case R.id.ly_from:
                selectTag(true);
                break;
            case R.id.ly_to:
                selectTag(false);
                break;
        }

    }

    private void selectTag(boolean isFrom) {
        // isFrom is set before the selector opens, because onTagSelected reads it to decide which
        // side the picked tag fills.
        this.isFrom = isFrom;
        TagSelectOneFragment fragment = TagSelectOneFragment.newInstance(
                this, false, false,
                TagSelectOneFragment.SelectRange.General, false, true);

        fragment.show(getActivity().getSupportFragmentManager(), "tagSelectFrag");
    }

    private void margeTag() {
        // If a side is missing, OK opens the selector for the first missing side instead of
        // merging, checking "from" before "to".
        if (fromTag == null) {
            selectTag(true);
            return;
        } else if (toTag == null) {
            selectTag(false);
            return;
        }

        TagSys sys = new TagSys();
        int ret = sys.mergeTag(fromTag, toTag);
        // Only a result of 1 closes the dialog. Results -4 and -2 both show the notMargeTo
        // message, and any other result shows a save-failed message, leaving the dialog open for
        // another try.
        switch (ret) {
            case 1:
                this.dismiss();
                break;
            case -4:
            case -2:
                Toast.makeText(this.getContext(), getString(R.string.notMargeTo), Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this.getContext(), getString(R.string.save) + getString(R.string.fail), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onTagSelected(Tag tag) {
        // Fills the side chosen by the last selectTag call, or by the isFrom value restored in
        // onCreate.
        if (isFrom) {
            fromText.setText(tag.getFullName());
            this.fromTag = tag;
        } else {
            toText.setText(tag.getFullName());
            this.toTag = tag;
        }
    }

}
