/*
 * A list view of "Clip" records fetched through Parse, with a text filter and a click hook.
 * refreshList first queries the local datastore, publishes those rows, then starts a second,
 * remote query whose results replace the rows and are pinned locally for the next local pass.
 * Results reach ClipListAdapter on the UI thread through onProgressUpdate, which clears and
 * refills the adapter's backing list. Clicks reach the ClipListListener only after setListener and
 * setActive(true); each forwarded click also fires a cloud view counter and an analytics event.
 */
package com.rensazo.cene;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClipView extends LinearLayout
{
    private static final String TAG = "ClipView";

    private ClipListListener mListener;
    private ListView mListView;
    private ClipListAdapter mListAdapter;
    /**
     * Ordering of the most recently requested refresh (true means newest first). It is set when
     * the request starts, before any results arrive.
     */
    private boolean mShowsLatest;
    /**
     * Refresh in flight. A new refresh cancels it so that a late result from an older query is not
     * published, because AsyncTask.publishProgress does nothing for a cancelled task.
     */
    private AsyncTask<Object, Object, Object> mUpdateTask;
    /**
     * Query currently running, so the next refresh can cancel it. The completion callback resets
     * it to null.
     */
    private ParseQuery<ParseObject> mQuery;
    /**
     * Gates click handling. It stays false until setActive(true), so clicks made before then are
     * ignored.
     */
    private boolean mActive;

    /**
     * One list row. mText is both the displayed title and the text matched by setFilter. mObj
     * supplies the thumbnail URL and is the object handed to the listener. mIsDivider selects the
     * row style, and mColor is used only for divider rows.
     */
    public static class ClipListItem
    {
        public ParseObject mObj;
        public String mText;
        public boolean mIsDivider;
        public int mColor;
        public boolean mIsSelected;
        public int mFilterIndex;

        public ClipListItem(final String text, final ParseObject obj)
        {
            mText = text;
            mObj = obj;
        }
    }

    public interface ClipListListener
    {
        public void onItemClicked(final ParseObject clip);
    }

    public ClipView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponent(context);
    }

    public ClipView(Context context)
    {
        super(context);
        initComponent(context);
    }

    public void setListener(final ClipListListener listener)
    {
        mListener = listener;
    }

    protected void initComponent(final Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.clipview, this, true);

        mListView = (ListView) findViewById(R.id.cv_listView);
        mListAdapter = new ClipListAdapter(context, new ArrayList<ClipListItem>());

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                itemClicked(position);
            }
        });

        // Loading starts as soon as the view is built: newest clips, local datastore first,
        // scrolled to the top.
        refreshList(true, true, true);
    }

    private void itemClicked(int idx)
    {
        final ClipListItem clickedItem = mListAdapter.getItem(idx);

        // All three conditions must hold. A null listener or an inactive view drops the click
        // completely, including the counter and analytics calls.
        if (clickedItem != null && mListener != null && mActive) {
            // Failures in the background counter or analytics calls are caught here so the
            // listener below is still notified.
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", clickedItem.mObj.getObjectId());
                ParseCloud.callFunctionInBackground("viewCounter", map);
                Map<String, String> cmap = new HashMap<String, String>();
                cmap.put("clip", clickedItem.mObj.getObjectId());
                ParseAnalytics.trackEventInBackground("preview", cmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mListener.onItemClicked(clickedItem.mObj);
        }
    }

    /**
     * Adapter whose mData is the same list object given to ArrayAdapter. ArrayAdapter's add and
     * clear, and this class's own methods, therefore all edit one shared list.
     */
    public static class ClipListAdapter extends ArrayAdapter<ClipListItem>
    {
        private ArrayList<ClipListItem> mData;
        /**
         * Snapshot of the full list, taken while a filter is active. It is null when no filter is
         * applied.
         */
        private ArrayList<ClipListItem> mOriginalData;
        private LayoutInflater mInflater;

        public ClipListAdapter(Context context, ArrayList<ClipListItem> data)
        {
            super(context, R.layout.clipview_row, data);
            mData = data;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<ClipListItem> getData()
        {
            return mData;
        }

        /**
         * The snapshot is taken on the first non-empty filter. Every later filter is matched
         * against that full snapshot, not the already-narrowed list. For example, with titles "Cat
         * video", "cat food" and "Dog", the filter "CAT" keeps the first two, and changing it to
         * "D" then yields "Dog" only. A null or empty filter restores the snapshot and drops it.
         */
        public void setFilter(final String txt)
        {
            if (txt == null || txt.length() == 0) {
                if (mOriginalData != null) {
                    mData.clear();
                    mData.addAll(mOriginalData);
                    mOriginalData = null;
                }
            } else {
                if (mOriginalData == null) {
                    mOriginalData = new ArrayList<ClipListItem>();
                    mOriginalData.addAll(mData);
                }

                Locale loc = Locale.getDefault();
                final String cmpTxt = txt.toLowerCase(loc);

                mData.clear();

                for (ClipListItem item : mOriginalData) {
                    // Items with no title never match a non-empty filter.
                    if (item.mText != null) {
                        final String cmpItm = item.mText.toLowerCase(loc);
                        if (cmpItm.contains(cmpTxt)) {
                            mData.add(item);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        public void setAllSelected(boolean set)
        {
            for (ClipListItem item : mData) {
                item.mIsSelected = set;
            }
            notifyDataSetChanged();
        }

        /**
         * Cached child views of a row, plus whether the row was built for a divider, so a recycled
         * row is reused only for an item of the same kind.
         */
        static class ViewHolder
        {
            ClipThumb mThumb;
            TextView mText;
            boolean mIsDiv;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder = null;
            ClipListItem item = mData.get(position);

            if (row != null) {

                // A recycled row is only reused if its divider state matches the item.
                //
                holder = (ViewHolder) row.getTag();

                if (holder.mIsDiv != item.mIsDivider) {
                    holder = null;
                }
            }

            // If the row wasn't re-used in a way we can use, make a new one.
            //
            if (holder == null) {
                holder = new ViewHolder();
                row = mInflater.inflate(R.layout.clipview_row, parent, false);
                holder.mText = (TextView)row.findViewById(R.id.cvr_title);
                holder.mThumb = (ClipThumb)row.findViewById(R.id.cvr_thumb);
                holder.mIsDiv = item.mIsDivider;
                row.setTag(holder);
            }

            // (re-)populate the views.
            holder.mText.setText(item.mText);
            // The thumbnail comes from the clip's "thumbUrl" field, so every item needs a non-null
            // mObj.
            holder.mThumb.setUrl(item.mObj.getString("thumbUrl"));

            // Only divider rows are tinted with the item's colour. Other rows keep the layout's
            // background.
            if (holder.mIsDiv) {
                holder.mText.setBackgroundColor(item.mColor);
            }

            return row;
        }

        public void updateData(final ArrayList<ClipListItem> data)
        {
            // Replace the contents of the existing list rather than the reference.
            //
            mData.clear();
            // Because ArrayAdapter holds this same list, editing its contents keeps the adapter
            // and mData in step. Swapping in a new reference would break that link.
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * latest chooses the ordering, local chooses the local datastore over the server, and gotoTop
     * scrolls to the first row once results are shown. A local refresh chains into a remote one
     * with gotoTop false, so the remote update does not move the list a second time.
     */
    public void refreshList(final boolean latest, final boolean local, final boolean gotoTop)
    {
        mShowsLatest = latest;

        if (mUpdateTask != null) {
            mUpdateTask.cancel(true);
        }

        mUpdateTask = new AsyncTask<Object, Object, Object>()
        {
            @Override
            public Void doInBackground(Object... params)
            {
                if (mQuery != null) {
                    mQuery.cancel();
                }

                mQuery = ParseQuery.getQuery("Clip");

                // Newest first, or most viewed first with newest breaking ties.
                if (latest) {
                    mQuery.addDescendingOrder("createdAt");
                } else {
                    mQuery.addDescendingOrder("viewCounter").addDescendingOrder("createdAt");
                }

                // The not-equal condition keeps clips whose "hidden" flag is false or absent. The
                // result is capped at 100 rows.
                mQuery.whereNotEqualTo("hidden", true);
                mQuery.setLimit(100);

                if (local) {
                    mQuery.fromLocalDatastore();
                }

                // The query runs asynchronously, so doInBackground returns at once. The results
                // come back through this callback, which forwards them to the UI thread through
                // publishProgress.
                mQuery.findInBackground(new FindCallback<ParseObject>()
                {
                    @Override
                    public void done(List<ParseObject> clipList, ParseException e)
                    {
                        mQuery = null;

                        Log.d(TAG, "refreshList: " + (local ? "local" : "remote") + " query completed");

                        if (e == null) {
                            // Only server results are pinned, so the local datastore holds the
                            // last remote list for the next local pass.
                            if (!local) {
                                ParseObject.pinAllInBackground(clipList);
                            }
                            publishProgress(clipList);
                        }
                    }
                });

                return null;
            }

            @Override
            public void onProgressUpdate(Object... values)
            {
                // The adapter is rebuilt from scratch, one item per clip, titled by the clip's
                // "title" field.
                if (values != null && values[0] instanceof List) {
                    List<ParseObject> clipList = (List<ParseObject>)values[0];
                    mListAdapter.clear();

                    for (ParseObject clip : clipList) {
                        mListAdapter.add(new ClipListItem(clip.getString("title"), clip));
                    }

                    mListAdapter.notifyDataSetChanged();

                    if (gotoTop) {
                        mListView.setSelection(0);
                    }

                    mUpdateTask = null;

                    // After the local results are shown, the same ordering is fetched from the
                    // server to bring the list up to date.
                    if (local) {
                        refreshList(latest, false, false);
                    }
                }
            }
        }.execute();
    }

    public void showLatest()
    {
        refreshList(true, true, true);
    }

    /**
     * Most-viewed ordering, still taken from the local datastore first and then from the server.
     */
    public void showTop100()
    {
        refreshList(false, true, true);
    }

    public boolean showsLatest()
    {
        return mShowsLatest;
    }

    public void setActive(boolean set)
    {
        mActive = set;
    }
}
