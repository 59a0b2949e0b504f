package com.melnerio.app.fragments;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Base of the list pages of TrackAddActivity. The list view, its empty text and its progress
 * state come from the list fragment.
 */
public class AddActivityListFragment extends SherlockListFragment {
}
