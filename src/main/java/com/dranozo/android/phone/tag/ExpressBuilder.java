package com.dranozo.android.phone.tag;

import com.dranozo.entity.Tag;

/**
 * Builds the terms of a tag expression, e.g. TagId="study" or Prority="4~5".
 */
public class ExpressBuilder {

    public String build(Tag.TagType type, String value) {
        return type.name() + "=\"" + value + "\"";
    }

    /**
     * Gets the value picked in a term dialog.
     */
    public interface ExpressListener {
        void onExpressSelected(Tag.TagType type, String value);
    }
}
