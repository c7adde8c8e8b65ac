/*
 * Bottom-anchored dialog that hosts a child TagExpressFragment for editing a tag expression, and
 * offers two actions on that expression: run a search or save it as a new tag. The child is added
 * once under the tag "ThingSearchAdvFragment" after the view exists, and onStart, search and
 * openTagEdit each find it again through that same tag. On start the dialog becomes a full-width
 * sheet and the child is prefilled with the last search expression kept in ConfigCenter. The host
 * activity must implement OnSearchListener, which receives each non-empty expression that is
 * searched.
 */
package com.dranozo.android.phone.thing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.tag.TagEditActivity;
import com.dranozo.android.phone.tag.TagExpressFragment;
import com.dranozo.entity.Tag;

public class ThingSearchAdvFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set from the host context in onAttach and cleared in onDetach, so it is null while the
     * fragment is detached; search checks for that before calling it.
     */
    private OnSearchListener searchListener;

    /**
     * Takes no arguments; the listener comes from onAttach rather than from here.
     */
    public static ThingSearchAdvFragment newInstance() {
        ThingSearchAdvFragment fragment = new ThingSearchAdvFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Drops the dialog title bar; window features have to be requested before the dialog's
        // content is attached, which is why this sits in onCreateView.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        View bottomMenuView = inflater.inflate(R.layout.thing_search_adv_fragment, container, false);


        // Both buttons go to onClick, which tells them apart by view id.
        bottomMenuView.findViewById(R.id.ly_save).setOnClickListener(this);
        bottomMenuView.findViewById(R.id.ly_search).setOnClickListener(this);

        return bottomMenuView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adding the child here, once the view exists, ensures the R.id.fragment_tag_express
        // container is present for the transaction.
        ensureExpressFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // MATCH_PARENT width with WRAP_CONTENT height and bottom gravity makes the dialog a
            // full-width sheet sized to its content.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            //去除灰色背景的背景色
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.1f;  //0 全透明  1不透明  中间的值越小越透明
            dialog.getWindow().setAttributes(params);
        }
        // Each start puts the last searched expression back into the editor; when the child is not
        // found the prefill is skipped.
        TagExpressFragment expressFragment= (TagExpressFragment) getChildFragmentManager().findFragmentByTag("ThingSearchAdvFragment");
        if (expressFragment!=null) {
            expressFragment.setExpress(ConfigCenter.getLastSearchExpress());
        }
    }

    private void ensureExpressFragment() {
        // Looking up by tag first keeps a child restored by the fragment manager after recreation
        // from being added a second time.
        Fragment fragment=getChildFragmentManager().findFragmentByTag("ThingSearchAdvFragment");
        if (fragment==null) {
            TagExpressFragment expressFragment=new TagExpressFragment();
            getChildFragmentManager().beginTransaction().add(R.id.fragment_tag_express,expressFragment,"ThingSearchAdvFragment").commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ly_save:
                openTagEdit();
                break;
            case R.id.ly_search:
                search();
                break;
        }
    }

    /**
     * Empty expressions stop here, and getExpression has already shown a toast for them. A
     * non-empty one is stored as the last search before the listener runs, so the next onStart
     * shows it again.
     */
    private void search() {
        String express=getExpression();
        if (!express.isEmpty()) {
            ConfigCenter.setLastSearchExpress(express);
            if (searchListener!=null) {
                searchListener.onSearch(express);
            }
        }
    }

    /**
     * Opens TagEditActivity in add mode under parent id "0" with the expression prefilled, then
     * closes this dialog; an empty expression does nothing.
     */
    private void openTagEdit() {
        String express=getExpression();
        if (!express.isEmpty()) {
            Intent intent = new Intent(getActivity(), TagEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("doType", TagEditActivity.DoType.add.name());
            bundle.putString("parentTagId", "0");
            bundle.putString("tagExpress", express);
            bundle.putBoolean("fromFragment",false);

            intent.putExtras(bundle);
            startActivity(intent);
            dismiss();
        }

    }

    /**
     * Returns "" both when the child fragment is missing and when its expression is empty, but
     * only the empty-expression case shows the expressIsNull toast; a missing child returns
     * silently.
     */
    private String getExpression() {
        String express="";
        TagExpressFragment expressFragment= (TagExpressFragment) getChildFragmentManager().findFragmentByTag("ThingSearchAdvFragment");
        if (expressFragment!=null) {
            express=expressFragment.getExpress();
            if (express.isEmpty()) {
                Toast.makeText(getContext(),getString(R.string.expressIsNull),Toast.LENGTH_SHORT).show();
            }else {
                Tag tag=new Tag();
                tag.setExpression(express);
            }
        }
        return express;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach when the host does not implement OnSearchListener, instead of letting
        // searches be lost later.
        if (context instanceof OnSearchListener) {
            searchListener = (OnSearchListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        searchListener = null;
    }

    /**
     * Implemented by the host activity; called only with a non-empty expression, after it has been
     * saved as the last search.
     */
    public interface OnSearchListener{
        void onSearch(String expression);
    }
}
