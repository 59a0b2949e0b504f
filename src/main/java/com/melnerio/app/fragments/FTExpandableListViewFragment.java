/*
 * Builds an expandable list screen in code for subclasses. A frame stacks a hidden, centered
 * progress spinner with a list frame that holds an ExpandableListView and the TextView it uses as
 * its empty view. Subclasses reach these views through the protected getters and switch between
 * loading and list with showProgressView and showListView. The fields are set only in
 * onCreateView, so before the view exists the getters return null and the show methods throw
 * NullPointerException.
 */
package com.melnerio.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FTExpandableListViewFragment extends Fragment {
	
    /**
     * Ids set on the created views so they can be found with findViewById; the list itself uses
     * android.R.id.list.
     */
    protected static final int INTERNAL_EMPTY_ID = 0x00ff0001;
    protected static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0002;
    protected static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0003;

    protected ExpandableListView mListView;
    protected TextView mEmptyText;
    protected LinearLayout mProgressContainer;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();

        FrameLayout root = new FrameLayout(context);

        // ------------------------------------------------------------------

        mProgressContainer = new LinearLayout(context);
        mProgressContainer.setId(INTERNAL_PROGRESS_CONTAINER_ID);
        mProgressContainer.setOrientation(LinearLayout.VERTICAL);
        // Hidden at first, so the list frame is what shows until showProgressView is called.
        mProgressContainer.setVisibility(View.GONE);
        mProgressContainer.setGravity(Gravity.CENTER);
        
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mProgressContainer.addView(progress, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        
        root.addView(mProgressContainer, new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT,
        		FrameLayout.LayoutParams.MATCH_PARENT));

        // ------------------------------------------------------------------

        FrameLayout lframe = new FrameLayout(context);
        lframe.setId(INTERNAL_LIST_CONTAINER_ID);

        mEmptyText = new TextView(getActivity());
        mEmptyText.setId(INTERNAL_EMPTY_ID);
        mEmptyText.setGravity(Gravity.CENTER);
        lframe.addView(mEmptyText, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        
        mListView = new ExpandableListView(getActivity());
        mListView.setId(android.R.id.list);
        mListView.setDrawSelectorOnTop(false);
        // While its adapter is empty, the list shows this text in its place; the text starts
        // blank, for subclasses to fill through getEmptyTextView.
        mListView.setEmptyView(mEmptyText);
        lframe.addView(mListView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        
        root.addView(lframe, new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT,
        		FrameLayout.LayoutParams.MATCH_PARENT));

        // ------------------------------------------------------------------

        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        return root;
    }

	protected ExpandableListView getListView() {
        return mListView;
    }
	
	protected TextView getEmptyTextView() {
		return mEmptyText;
	}
	
	protected LinearLayout getProgressContainer() {
		return mProgressContainer;
	}
	
	// Convenience Methods
	
	protected void showProgressView() {
		getProgressContainer().setVisibility(View.VISIBLE);
		// The parent frame is hidden too, which also hides the empty text the list might otherwise
		// show.
		getListView().setVisibility(View.GONE);
		((View) getListView().getParent()).setVisibility(View.GONE);
	}
	
	protected void showListView() {
		((View) getListView().getParent()).setVisibility(View.VISIBLE);
		// Reverses showProgressView, making the parent frame visible before the list.
		getListView().setVisibility(View.VISIBLE);
		getProgressContainer().setVisibility(View.GONE);
	}
	
}
