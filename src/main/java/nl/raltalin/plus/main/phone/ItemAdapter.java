/*
 * Feeds a sectioned list in which each run is a section and that run's visible main items are its
 * rows. setRuns flattens the runs into one item list and records the flat index where each run's
 * items begin. The section lookups use that map and the run list to translate between row
 * positions and run indexes. Inline and pinned headers show the run's start time, show name and a
 * live marker, while rows show an item name with an optional thumbnail loaded by Picasso.
 */
package nl.raltalin.plus.main.phone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import nl.raltalin.plus.R;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Run;

public class ItemAdapter extends AmazingAdapter {
    /**
     * Shared by every adapter instance; it formats 24-hour hours and minutes in the Amsterdam time
     * zone set by the static block below.
     */
    private static final DateFormat _timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private ArrayList<Run> _runs = new ArrayList<Run>();
    private ArrayList<Item> _items = new ArrayList<Item>();

    /**
     * Maps each run to the flat position of its first item. A run with no visible items gets the
     * same value as the following run: with 3, 0 and 2 items the runs map to 0, 3 and 3.
     */
    private HashMap<Run, Integer> _runPositions = new HashMap<Run, Integer>();

    static {
        _timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
    }

    //------------------------------------------------------------------------
    // Loader
    //------------------------------------------------------------------------
    public void setRuns(Run[] runs) {
        // All three collections are rebuilt together so that sections, rows and start positions
        // stay consistent with each other.
        _runs.clear();
        _items.clear();
        _runPositions.clear();

        _runs.addAll(Arrays.asList(runs));

        for (Run run : _runs) {
            // The start is recorded before the run's items are appended, so it equals the number
            // of items from the earlier runs.
            _runPositions.put(run, _items.size());
            _items.addAll(Arrays.asList(run.getVisibleMainItems()));
        }

        notifyDataSetChanged();
    }

    //------------------------------------------------------------------------
    // BaseAdapter
    //------------------------------------------------------------------------
    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs refer to slots rather than items and change after
        // setRuns.
        return position;
    }

    //------------------------------------------------------------------------
    // Items
    //------------------------------------------------------------------------
    public int getPositionForItem(Item item) {
        // indexOf compares with equals and returns -1 when the item is not in the current list.
        return _items.indexOf(item);
    }

    //------------------------------------------------------------------------
    // SectionIndexer
    //------------------------------------------------------------------------
    @Override
    public int getPositionForSection(int section) {
        // Looks up the run for the section, then its stored start; a section outside the run list
        // throws from the list lookup.
        return _runPositions.get(_runs.get(section));
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the section with a linear search for the row's run in the run list; a run that is
        // not in the list gives -1.
        return _runs.indexOf(_items.get(position).getRun());
    }

    @Override
    public Object[] getSections() {
        // The section objects are the Run instances themselves, in the order they were given to
        // setRuns.
        return _runs.toArray();
    }

    //------------------------------------------------------------------------
    // AmazingAdapter
    //------------------------------------------------------------------------
    @Override
    protected void onNextPageRequested(int page) {
        // We don't have pages when using a grouped list view.
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        ViewGroup headerView = (ViewGroup)view.findViewById(R.id.header);

        if (displaySectionHeader) {
            headerView.setVisibility(View.VISIBLE);

            // The run is found through the row's section, because the header belongs to the run
            // whose items include this row.
            Run run = _runs.get(getSectionForPosition(position));

            TextView timeView = (TextView) headerView.findViewById(R.id.time);
            timeView.setText(_timeFormat.format(run.getStartAt()));

            TextView showView = (TextView) headerView.findViewById(R.id.show);
            showView.setText(run.getEpisode().getShow().getName());

            // INVISIBLE rather than GONE keeps the marker's space, so header content does not
            // shift between live and other runs.
            headerView.findViewById(R.id.live).setVisibility(run.isCurrent() ? View.VISIBLE : View.INVISIBLE);
        } else {
            // GONE removes the header's space entirely on rows that do not start a new run.
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The pinned header always shows the run of the given row; the alpha argument is not
        // applied.
        ViewGroup headerView = (ViewGroup)header;

        Run run = _runs.get(getSectionForPosition(position));

        TextView timeView = (TextView) headerView.findViewById(R.id.time);
        timeView.setText(_timeFormat.format(run.getStartAt()));

        TextView showView = (TextView) headerView.findViewById(R.id.show);
        showView.setText(run.getEpisode().getShow().getName());

        headerView.findViewById(R.id.live).setVisibility(run.isCurrent() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View getAmazingView(int position, View view, ViewGroup parent) {
        // Inflate a new row when none was provided for recycling
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_timeline_item, null);
        }

        // Get the item to show
        Item item = (Item)getItem(position);

        // Bind the name on the text view
        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(item.getName());

        // Bind the thumb
        ImageView thumbView = (ImageView) view.findViewById(R.id.thumb);
        // Clearing first stops a recycled row from showing the previous item's thumbnail while the
        // new one loads, or when this item has none.
        thumbView.setImageDrawable(null);

        if (item.getThumb() != null) {
            // The format is chosen from the view's current size, which is zero in both directions
            // before the view has been laid out.
            String url = item.getThumb().getURL(item.getThumb().getFormat(thumbView.getWidth(), thumbView.getHeight()));
            Picasso.with(parent.getContext()).load(url).into(thumbView);
        }

        return view;
    }
}
