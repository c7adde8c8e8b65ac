package com.dranozo.android.phone.recommendtag;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.googleutil.IabHelper;
import com.dranozo.android.phone.googleutil.IabResult;
import com.dranozo.android.phone.googleutil.Purchase;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The tag template catalogue (assets/recommendtag/tags.json) and taking templates into the
 * user's tags. A "vip" template needs a VIP account; a paid one is bought through Google Play
 * before it is taken.
 */
public class RecommendTagStore {

    /**
     * The templates, each marked whether the user already has its tags: a group by its folder, the
     * children of a dir by their own top-level tags.
     */
    public static List<RecommendTag> getTags(Context context) {
        List<RecommendTag> tags = new ArrayList<>();
        try {
            InputStream in = context.getAssets().open("recommendtag/tags.json");
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < array.length(); i++) {
                RecommendTag tag = read(array.getJSONObject(i));
                if (tag.getType() == RecommendTag.RecommendTagType.group) {
                    tag.setHas(TagSys.getTagByName(tag.getName()) != null);
                } else {
                    for (RecommendTag child : tag.getChilds()) {
                        child.setHas(TagSys.getTagByName(child.getName()) != null);
                    }
                }
                tags.add(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tags;
    }

    private static RecommendTag read(JSONObject json) throws JSONException {
        RecommendTag tag = new RecommendTag();
        tag.setId(json.getString("id"));
        tag.setName(json.getString("name"));
        tag.setRemark(json.optString("remark"));
        tag.setNotes(json.optString("notes"));
        tag.setExpression(json.optString("expression"));
        tag.setAider(json.optString("aider"));
        tag.setPrice(json.optDouble("price", 0));
        tag.setType(RecommendTag.RecommendTagType.valueOf(json.optString("type", "group")));
        JSONArray childs = json.optJSONArray("childs");
        for (int i = 0; childs != null && i < childs.length(); i++) {
            tag.getChilds().add(read(childs.getJSONObject(i)));
        }
        return tag;
    }

    /**
     * A top-level template by id, or null.
     */
    public RecommendTag getTag(Context context, String id) {
        for (RecommendTag tag : getTags(context)) {
            if (tag.getId().equals(id)) return tag;
        }
        return null;
    }

    /**
     * Adds the tags of a template: one with children becomes a top-level folder holding them, any
     * other one top-level expression tag. False when the licence or saving stops it.
     */
    public boolean acquireTag(Context context, RecommendTag tag) {
        if (tag.getAider().equals("vip") && ConfigCenter.isFreeUser()) {
            Tool.showToast(context, String.format(context.getString(R.string.limitNote), context.getString(R.string.freeUserCommonTagLimit)), false);
            return false;
        }
        boolean saved;
        if (!tag.getChilds().isEmpty()) {
            Tag folder = newTag(tag.getName(), "0", "");
            saved = new TagSys().addTag(folder) > 0;
            for (RecommendTag child : tag.getChilds()) {
                saved = saved && new TagSys().addTag(newTag(child.getName(), folder.getTagId(), child.getExpression())) > 0;
            }
        } else {
            saved = new TagSys().addTag(newTag(tag.getName(), "0", tag.getExpression())) > 0;
        }
        if (!saved) {
            Toast.makeText(context, context.getString(R.string.addTag) + context.getString(R.string.fail), Toast.LENGTH_SHORT).show();
        }
        return saved;
    }

    private Tag newTag(String name, String parentId, String expression) {
        Tag tag = new Tag();
        tag.setName(name, true);
        tag.setParentId(parentId);
        if (expression.isEmpty()) {
            tag.setTagType(Tag.TagType.Dir);
        } else {
            tag.setTagType(Tag.TagType.Multiterm);
            tag.setExpression(expression);
        }
        return tag;
    }

    /**
     * Buys a paid template through Google Play (product id = template id) and takes it once the
     * purchase succeeds. context must be the activity showing the store.
     */
    public void purchase(final Context context, final RecommendTag tag) {
        final IabHelper helper = new IabHelper(context, "");
        helper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Toast.makeText(context, context.getString(R.string.toGooglePlayFail), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    helper.launchPurchaseFlow((Activity) context, tag.getId(), 10002, new IabHelper.OnPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (result.isFailure()) {
                                Toast.makeText(context, context.getString(R.string.buyFail), Toast.LENGTH_LONG).show();
                            } else {
                                acquireTag(context, tag);
                            }
                        }
                    }, tag.getId());
                } catch (Exception e) {
                    Toast.makeText(context, context.getString(R.string.buyFail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
