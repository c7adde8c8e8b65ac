/*
 * Shows one recommended tag, looked up by id: its name, notes, price state and child tags, with
 * controls to acquire free tags or start a purchase of paid ones through RecommendTagStore. The id
 * comes from newInstance and is saved under "recommendTagId". onCreateView sets recommendTag,
 * childTags and adapter. ChildAdapter and acquireChild read those fields, so they rely on
 * onCreateView having found the tag. Back and the main buy button go through the shared onClick,
 * and row buy areas go through acquireChild.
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
import android.widget.Button;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.github.johnkil.print.PrintView;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import java.util.List;

public class RecommendTagFragment extends DialogFragment implements View.OnClickListener{
    private String recommendTagId;

    public static RecommendTagFragment newInstance(String recommendTagId) {
        RecommendTagFragment fragment = new RecommendTagFragment();
        fragment.recommendTagId = recommendTagId;
        return fragment;
    }

    private RecommendTag recommendTag;
    private List<RecommendTag> childTags;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if(savedInstanceState != null)
            recommendTagId = savedInstanceState.getString("recommendTagId");
        // The id must be restored from the bundle first, because after re-creation the field is
        // null.
        recommendTag = new RecommendTagStore().getTag(getContext(), recommendTagId);
        // With no tag there is nothing to show: the dialog is dismissed and null is returned, so
        // no view is built.
        if(recommendTag == null) {
            this.dismiss();
            return null;
        }

        View view = inflater.inflate(R.layout.recommend_tag_fragment, container, false);

        view.findViewById(R.id.pvBack).setOnClickListener(this);
        view.findViewById(R.id.btn_buy).setOnClickListener(this);

        ((TextView)view.findViewById(R.id.title)).setText(recommendTag.getName());
        ((TextView)view.findViewById(R.id.notes)).setText(recommendTag.getNotes().replace("\\n", "\n"));

        // For a dir tag the group buy area is hidden; its children get their own buy areas in
        // bindHolder, unless the tag is already owned.
        if(recommendTag.getType() == RecommendTag.RecommendTagType.dir) {
            view.findViewById(R.id.lyGroupBuy).setVisibility(View.GONE);
        }
        else
        {
            TextView priceview = (TextView)view.findViewById(R.id.price);
            Button buyBtn = (Button)view.findViewById(R.id.btn_buy);
            // There are three cases. An owned tag hides the button and shows alreadyHave. A price
            // of 0 or below shows add and free. Any other price is formatted to two decimals, so
            // 3.5 becomes "3.50", and placed into the price string.
            if(recommendTag.isHas()){
                buyBtn.setVisibility(View.GONE);
                priceview.setText(getString(R.string.alreadyHave));
            }
            else if(recommendTag.getPrice() <= 0) {
                buyBtn.setText(getString(R.string.add));
                priceview.setText(getString(R.string.free));
            }
            else
            {
                priceview.setText(String.format(getString(R.string.price), String.format("%.2f", recommendTag.getPrice())));
                buyBtn.setText(getString(R.string.buy));
            }
        }

        childTags = recommendTag.getChilds();

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is kept in a field so that acquireChild can refresh one row after a free
        // acquisition.
        recyclerView.setAdapter(adapter = new ChildAdapter());
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(
                ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("recommendTagId", recommendTagId);
    }

    @Override
    public void onClick(View v) {
        // Only pvBack and btn_buy are registered with this listener; any other id does nothing.
        switch(v.getId()){
            case R.id.btn_buy:
                buy();
                break;
            case R.id.pvBack:
                dismiss();
                break;
        }
    }

    /**
     * The price alone picks acquireTag for free tags or purchase for paid ones. The dialog is
     * dismissed in both cases, whatever the store call returned.
     */
    private void buy(){
        if(recommendTag.getPrice() <= 0)
            // 免费
            new RecommendTagStore().acquireTag(getContext(), recommendTag);
        else
            // 收费
            new RecommendTagStore().purchase(getContext(), recommendTag);
        dismiss();
    }

    /**
     * position must be this tag's index in childTags. Only the free path refreshes that row; a
     * paid child goes to purchase and closes the dialog instead.
     */
    private void acquireChild(RecommendTag tag, int position){
        // A free child is marked owned and its row rebound only when acquireTag returns true; on
        // false the row is left unchanged.
        if(tag.getPrice() <= 0)
        {
            // 免费
            if(new RecommendTagStore().acquireTag(getContext(), tag)) {
                // The owned flag is set on the list entry at position, so the rebind triggered
                // below reads the new state in bindBuyButton.
                childTags.get(position).setHas(true);
                // 数据源中对应数据项改变
                adapter.notifyItemChanged(position);
            }
        }
        else
        {
            // 收费
            new RecommendTagStore().purchase(getContext(), tag);
            // A paid child hands off to purchase and closes the dialog, so no row is refreshed.
            dismiss();
        }
    }

    private class ChildAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ChildViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return childTags.size();
        }

        public ChildViewHolder newHolder(ViewGroup parent, int viewType){
            return new ChildViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.recommend_tag_item, parent, false));
        }

        /**
         * There are three cases. If the parent is owned, every child's buy area is hidden. If the
         * parent is a dir, each child gets its own buy area. For any other parent type the buy
         * area is hidden, so children there are listed only.
         */
        public void bindHolder(ChildViewHolder viewHolder, int position){
            final RecommendTag tag = childTags.get(position);

            viewHolder.nameView.setText(tag.getName());
            viewHolder.remarkView.setText(tag.getRemark());
            viewHolder.bodyLayout.setBackground(null);

            if(recommendTag.isHas()) {
                viewHolder.buyLayout.setVisibility(View.GONE);
            } else if(recommendTag.getType() == RecommendTag.RecommendTagType.dir) {
                viewHolder.buyLayout.setVisibility(View.VISIBLE);
                bindBuyButton(viewHolder, tag, position);
            }
            else {
                viewHolder.buyLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Rows are recycled, so enabled state, button visibility and texts are set in both
         * branches on every bind. Skipping one would leave values from a previously bound tag.
         */
        private void bindBuyButton(ChildViewHolder viewHolder, final RecommendTag tag, final int position){
            if(tag.isHas()) {
                viewHolder.buyButton.setVisibility(View.GONE);
                viewHolder.priceView.setText(getString(R.string.alreadyHave));
                viewHolder.buyLayout.setEnabled(false);
            }
            else {
                viewHolder.buyLayout.setEnabled(true);
                viewHolder.buyButton.setVisibility(View.VISIBLE);

                if(tag.getPrice() <= 0) {
                    viewHolder.buyButton.setText(getString(R.string.add));
                    viewHolder.priceView.setText(getString(R.string.free));
                } else {
                    viewHolder.priceView.setText(String.format(getString(R.string.price), String.format("%.2f", tag.getPrice())));
                    viewHolder.buyButton.setText(getString(R.string.buy));
                }
                // The position is captured at bind time. After notifyItemChanged the row is bound
                // again, so the listener is replaced along with the new state.
                viewHolder.buyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acquireChild(tag, position);
                    }
                });
            }
        }

        class ChildViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nameView;
            public TextView remarkView;
            public PrintView typeIcon;
            public TextView priceView;
            /**
             * The txt_buy view is used only as a TextView, for its text and visibility.
             */
            public TextView buyButton;
            public View bodyLayout;
            public View buyLayout;

            public ChildViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView)itemView.findViewById(R.id.txtName);
                remarkView = (TextView)itemView.findViewById(R.id.txtRemark);
                priceView = (TextView)itemView.findViewById(R.id.txt_price);
                buyButton = (TextView)itemView.findViewById(R.id.txt_buy);
                typeIcon = (PrintView)itemView.findViewById(R.id.pvType);
                bodyLayout = itemView.findViewById(R.id.lyBody);
                buyLayout = itemView.findViewById(R.id.ly_Buy);
            }
        }
    }
}
