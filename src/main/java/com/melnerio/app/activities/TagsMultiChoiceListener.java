/*
 * Keeps the step 4 fragment's mTags in line with a multi-choice dialog: checking an item adds its
 * tag, and unchecking it removes the tag.
 */
package com.melnerio.app.activities;

import android.content.DialogInterface;

class TagsMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final RegisterActivity.RegisterStep4Fragment fragment;
    /**
     * Must list the tags in the same order as the dialog's items, since the clicked index picks
     * the entry from this array.
     */
    private final String[] possibleTags;

    TagsMultiChoiceListener(RegisterActivity.RegisterStep4Fragment fragment, String[] possibleTags) {
        this.fragment = fragment;
        this.possibleTags = possibleTags;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        // check the set before modifying
        if (isChecked)
            fragment.mTags.add(possibleTags[which]);
            // only remove if it was previously added
        else if (fragment.mTags.contains(possibleTags[which]))
            fragment.mTags.remove(possibleTags[which]);
    }
}
