/*
 * Lists every recommended tag from RecommendTagStore in a dialog; tapping a row opens a
 * RecommendTagFragment for that tag's id. The isInFragment flag comes from newInstance and is
 * saved under "recommendTagFargIsInFragment"; when true, the title view is hidden. The inner
 * adapter reads the tags field, which onCreateView fills before the adapter is attached.
 */
package com.dranozo.android.phone.recommendtag;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import java.util.List;

public class RecommendTagDirFragment extends DialogFragment {
    /**
     * Only newInstance or the restored state can set this flag; otherwise it stays false and the
     * title is shown.
     */
    private boolean isInFragment = false;

    public static RecommendTagDirFragment newInstance(boolean isInFragment) {
        RecommendTagDirFragment fragment = new RecommendTagDirFragment();
        fragment.isInFragment = isInFragment;
        return fragment;
    }

    private List<RecommendTag> tags;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog. When there is a dialog,
        // the no-title feature must be requested before the window gets its content view, so it is
        // done here.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.recommend_tag_dir_fragment, container, false);

        // The flag must be restored before it is tested below, otherwise a re-created dialog would
        // show its title again.
        if(savedInstanceState != null)
            isInFragment = savedInstanceState.getBoolean("recommendTagFargIsInFragment");

        if(isInFragment){
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }
        // Loaded before setAdapter, because getItemCount reads tags.size() as soon as the list
        // lays out.
        tags = RecommendTagStore.getTags(getContext());
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new DirAdapter());
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(
                ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        view.findViewById(R.id.pvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("recommendTagFargIsInFragment", isInFragment);
    }

    /**
     * One row per entry of the outer tags list, using the shared recommend_tag_item layout. The
     * rows here only navigate, which is why each bound row hides its buy area.
     */
    private class DirAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DirViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        public DirViewHolder newHolder(ViewGroup parent, int viewType){
            return new DirViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.recommend_tag_item, parent, false));
        }

        public void bindHolder(DirViewHolder viewHolder, int position){
            // The row's position indexes straight into tags, so the list must not change while the
            // adapter is attached.
            final RecommendTag tag = tags.get(position);

            // Tags of type dir get the ico_list icon, and tags of any other type get
            // ico_list_group.
            viewHolder.typeIcon.setIconTextRes(tag.getType() == RecommendTag.RecommendTagType.dir? R.string.ico_list:R.string.ico_list_group);
            viewHolder.buyLayout.setVisibility(View.GONE);
            viewHolder.nameView.setText(tag.getName());
            viewHolder.remarkView.setText(tag.getRemark());
            viewHolder.bodyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail dialog is shown on the same fragment manager, so this list stays
                    // open under it and is visible again once the detail closes.
                    RecommendTagFragment.newInstance(tag.getId())
                            .show(getFragmentManager(), "RecommandTagFragment");
                }
            });
        }

        /**
         * Holds the row's name, remark, icon, body and buy-area views, looked up once per inflated
         * row.
         */
        class DirViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nameView;
            public TextView remarkView;
            public PrintView typeIcon;
            public View bodyLayout;
            public View buyLayout;

            public DirViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView)itemView.findViewById(R.id.txtName);
                remarkView = (TextView)itemView.findViewById(R.id.txtRemark);
                typeIcon = (PrintView)itemView.findViewById(R.id.pvType);
                bodyLayout = itemView.findViewById(R.id.lyBody);
                buyLayout = itemView.findViewById(R.id.ly_Buy);
            }
        }
    }
}
