/*
 * Shows contacts in a list backed by a swappable list that a custom filter replaces with prefix
 * matches, and supports fast scrolling through the alphabet sections A to Z. The getCount, getItem
 * and getView methods all read the items field rather than the list given to the parent, so each
 * filter result changes what is shown. The filter takes a one-time snapshot of items as the full
 * list, and the section lookup scans the current items by first letter.
 */
package com.ixrilix.residency.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixrilix.residency.R;
import com.ixrilix.residency.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class NationwideListAdapterIndexer extends ArrayAdapter<Contact> implements SectionIndexer {
    private Filter mFilter;
    /**
     * Full list captured on the first filter run; later filters always search this snapshot, not
     * the narrowed items.
     */
    private ArrayList<Contact> mOriginalValues;
    private final Object mLock = new Object();
    private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * List currently displayed; publishResults swaps it for each filter result.
     */
    private List<Contact> items;
    private Context mContext;

    public NationwideListAdapterIndexer(Context context, List<Contact> list) {
        super(context, 0, list);
        this.items = list;
        this.mContext = context;
    }

    public NationwideListAdapterIndexer(Context context, List<Contact> list, List<String> alphaNumbericList) {
        super(context, 0, list);
        List<Contact> tempList = new ArrayList<>();
        for (String item : alphaNumbericList) {
        }
        this.items = tempList;
        this.mContext = context;
    }

    public int getCount() {
        return items.size();
    }

    public Contact getItem(int pos) {
        return items.get(pos);
    }

    /**
     * Reuses convertView when given. A name that is null, empty or just ">" after trimming shows a
     * fixed placeholder text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandable_item_med_contacts_child, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.expandable_item_med_contacts_child_name);
        String str = items.get(position).getName();
        if (str == null || str.length() == 0||str.trim().equals(">")) {

            str = "No name given for this Contact";
        }

        name.setText(str);

        return convertView;
    }


    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CustomFilter();
        }
        return mFilter;
    }
    private class CustomFilter extends Filter {

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // Only the first call copies items, so the original data survives later swaps of items
            // by publishResults.
            if (mOriginalValues == null) {
                synchronized (mLock) {

                    mOriginalValues = new ArrayList<Contact>(items);

                }

            }

            // An empty or null prefix restores a copy of the full list.
            if (prefix == null || prefix.length() == 0) {

                ArrayList<Contact> list;

                synchronized (mLock) {

                    list = new ArrayList<Contact>(mOriginalValues);

                }

                results.values = list;

                results.count = list.size();

            } else {

                // Matching is case-insensitive against the contact's lowercased toString text,
                // either as a prefix of the whole text or of any space-separated word. For
                // example, prefix "do" keeps "jane doe" through its second word.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Contact> values;

                synchronized (mLock) {

                    values = new ArrayList<Contact>(
                            mOriginalValues);

                }

                int count = values.size();

                ArrayList<Contact> newValues = new ArrayList<Contact>();

                for (int i = 0; i < count; i++) {

                    Contact value = values.get(i);

                    String valueText = value.toString().toLowerCase();

                    if (valueText.startsWith(prefixString)) {

                        newValues.add(value);

                    } else {

                        String[] words = valueText.split(" ");

                        int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {

                            if (words[k].startsWith(prefixString)) {

                                newValues.add(value);

                                break;

                            }

                        }

                    }

                }

                results.values = newValues;

                results.count = newValues.size();

            }

            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,

                                      FilterResults results) {

            // Replaces the displayed list. A zero count invalidates the data set instead of
            // reporting a change.
            items = (List<Contact>)results.values;
            if (results.count > 0) {

                notifyDataSetChanged();

            } else {

                notifyDataSetInvalidated();

            }

        }

    }

    /**
     * Starts at the requested section and steps back to earlier sections until some contact's
     * first character matches. It returns the first such position, or 0 if none is found. Section
     * 0 checks for a digit 0 to 9 instead of a letter. For example, section 3 ('D') tries names
     * starting with 'D', then 'C', then 'B', then digits. Matching is case-sensitive, so only
     * uppercase first letters match.
     */
    public int getPositionForSection(int section) {
        for(int i = section; i >= 0; i--) {
            for(int j = 0; j < getCount(); j++) {
                if(i == 0) {
                    for(int k = 0; k <= 9; k++) {
                        if(match(String.valueOf(getItem(j).getName().charAt(0)), String.valueOf(k)))
                            return j;
                    }

                } else {
                    if(match(String.valueOf(getItem(j).getName().charAt(0)), String.valueOf(mSections.charAt(i))))
                        return j;
                }
            }
        }

        return 0;
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections()
    {
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
            sections[i] = String.valueOf(mSections.charAt(i));
        return sections;
    }

    /**
     * Scans value left to right for keyword as a contiguous run. Once part of the keyword has
     * matched, a mismatch ends the scan with false rather than restarting. A null argument or a
     * keyword longer than value also gives false. Here value is a single character, so this
     * amounts to equality.
     */
    public static boolean match(String value, String keyword){

        if(value == null || keyword == null || keyword.length() > value.length())
            return false;

        int i = 0, j = 0;

        do{
            if(keyword.charAt(j) == value.charAt(i)){

                i++;
                j++;

            }else{

                if(j > 0)
                    break;

                i++;

            }
        }while(i < value.length() && j < keyword.length());

        return (j == keyword.length()) ? true : false;

    }
}
