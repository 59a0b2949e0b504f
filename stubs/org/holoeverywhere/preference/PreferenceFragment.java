// Stand-in for HoloEverywhere's org.holoeverywhere.preference.PreferenceFragment (not served): a
// support-v4 Fragment that shows a preferences XML as a simple list of rows. The XML is read with
// XmlResourceParser; a tag is a class of this package by its simple name (PreferenceScreen,
// PreferenceCategory, Preference, EditTextPreference, ListPreference, SwitchPreference, ...) or any
// Preference subclass by its full name, made with its (Context, AttributeSet) constructor.
package org.holoeverywhere.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class PreferenceFragment extends Fragment {

    private PreferenceScreen mPreferenceScreen;
    /** The lists showing preferences of this fragment: its own and those of open nested screens. */
    final List<Rows> mRows = new ArrayList<Rows>();

    public void addPreferencesFromResource(int preferencesResId) {
        XmlResourceParser parser = getResources().getXml(preferencesResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            List<Preference> open = new ArrayList<Preference>();
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    Preference preference;
                    if (open.isEmpty() && mPreferenceScreen != null) {
                        // a second file adds to the screen already shown
                        preference = mPreferenceScreen;
                    } else {
                        preference = createPreference(parser.getName(), attrs);
                        preference.mFragment = this;
                        if (open.isEmpty()) {
                            mPreferenceScreen = (PreferenceScreen) preference;
                        } else {
                            ((PreferenceGroup) open.get(open.size() - 1)).addPreference(preference);
                        }
                    }
                    open.add(preference);
                } else if (type == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read preferences XML " + getResources().getResourceName(preferencesResId), e);
        } finally {
            parser.close();
        }
        onPreferencesChanged();
    }

    private Preference createPreference(String tag, AttributeSet attrs) throws Exception {
        String className = tag.indexOf('.') >= 0 ? tag : "org.holoeverywhere.preference." + tag;
        return (Preference) getActivity().getClassLoader().loadClass(className)
                .getConstructor(android.content.Context.class, AttributeSet.class)
                .newInstance(getActivity(), attrs);
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Rows rows = new Rows(mPreferenceScreen);
        mRows.add(rows);

        ListView list = new ListView(getActivity());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.setAdapter(rows);
        list.setOnItemClickListener(rows);
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRows.clear();
    }

    /** A value, summary or the set of preferences changed: the lists are redrawn. */
    void onPreferencesChanged() {
        for (Rows rows : new ArrayList<Rows>(mRows)) {
            rows.notifyDataSetChanged();
        }
    }

    /** The rows of a screen: each preference, with the preferences of a category after it. */
    static class Rows extends BaseAdapter implements AdapterView.OnItemClickListener {

        private final PreferenceGroup mGroup;
        private final List<Preference> mItems = new ArrayList<Preference>();

        Rows(PreferenceGroup group) {
            mGroup = group;
            collect(mGroup);
        }

        private void collect(PreferenceGroup group) {
            if (group == null) return;
            for (Preference preference : group.mPreferences) {
                mItems.add(preference);
                if (preference instanceof PreferenceCategory) {
                    collect((PreferenceCategory) preference);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            mItems.clear();
            collect(mGroup);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !(mItems.get(position) instanceof PreferenceCategory);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mItems.get(position).getView(parent);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mItems.get(position).performClick();
        }
    }
}
