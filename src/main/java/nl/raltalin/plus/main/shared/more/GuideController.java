/*
 * Shows a per-station TV guide list in a phone or tablet layout, chosen by the configured
 * platform. Each resume fetches guide entries for all stations and builds one adapter per station
 * from that data. It then selects the list adapter and station button that match the app's own
 * station code. Checking a station button swaps the shared ListView to that station's adapter, so
 * the buttons and the fetch callback share _list and the three adapter fields. The tablet layout
 * also has a button that opens a dialog leading out of the app to a complete guide web page.
 */
package nl.raltalin.plus.main.shared.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.Button;
import com.egeniq.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.GuideModel;
import nl.raltalin.plus.data.model.entity.GuideEntry;
import nl.raltalin.plus.dialog.LeaveAppDialogFragment;
import nl.raltalin.plus.epg.StationButton;

public class GuideController extends Controller {

    private ListView _list;

    /**
     * One adapter per station, rebuilt on each successful fetch; they stay null until the first
     * fetch delivers data.
     */
    private ListAdapter _adapterSbs6;
    private ListAdapter _adapterNet5;
    private ListAdapter _adapterVeronica;

    /**
     * Entries keyed by station, as delivered by the last successful fetch; each GuideAdapter reads
     * its list from here when it is constructed.
     */
    private HashMap<GuideModel.Station, ArrayList<GuideEntry>> _guides;

    public GuideController(Context context) {
        super(context);
    }

    @Override
    protected void _onResume() {
        // The fetch runs on every resume, so returning to the screen reloads the guides instead of
        // reusing an earlier result.
        super._onResume();

        // Fetch the guide model
        ServiceContainer.getInstance().getGuideModel().fetchGuides(
                new GuideModel.OnFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(HashMap<GuideModel.Station, ArrayList<GuideEntry>> guides) {

                        // The fetch can complete after the view is gone; with no inner view the
                        // callback does nothing.
                        if (getInnerView() != null) {
                            // A null result keeps the adapters from an earlier fetch or leaves
                            // them null; with a null adapter the list shows its empty view, the
                            // progress bar.
                            if (guides != null) {
                                // This must be assigned before the adapters are built, because
                                // each GuideAdapter constructor reads its station's list from
                                // _guides.
                                _guides = guides;
                                _adapterSbs6 = new GuideAdapter(GuideModel.Station.SBS6);
                                _adapterNet5 = new GuideAdapter(GuideModel.Station.NET5);
                                _adapterVeronica = new GuideAdapter(GuideModel.Station.VERONICA);
                            }
                            // If the station's button is already checked, clicking it fires no
                            // checked change. Its adapter is therefore set directly before the
                            // click below.
                            _list.setAdapter(_adapterSbs6);
                            // Matched against the enum name ignoring case: a code of "net5" or
                            // "NET5" selects NET5, "veronica" selects VERONICA, and any other
                            // code, including an unknown one, falls through to SBS6.
                            String appStation = ServiceContainer.getInstance().getConfig().getStationCode();
                            if (appStation.equalsIgnoreCase(GuideModel.Station.NET5.name())) {
                                _list.setAdapter(_adapterNet5);
                                // performClick checks the matching station button so the selected
                                // button agrees with the list being shown.
                                getInnerView().findViewById(R.id.buttonNet5).performClick();
                            } else if (appStation.equalsIgnoreCase(GuideModel.Station.VERONICA.name())) {
                                _list.setAdapter(_adapterVeronica);
                                getInnerView().findViewById(R.id.buttonVeronica).performClick();
                            } else {
                                getInnerView().findViewById(R.id.buttonSbs6).performClick();
                            }
                        }
                    }
                }
        );

    }

    @Override
    protected void _onDestroyView() {
        super._onDestroyView();

        // Drops the controller's references to the destroyed views and the guide data;
        // _onCreateView and the next fetch set them again.
        _list = null;
        _adapterSbs6 = null;
        _adapterNet5 = null;
        _adapterVeronica = null;
        _guides = null;
    }

    @Override
    protected View _onCreateView(LayoutInflater inflater) {

        // Phones get radio buttons; every other platform gets the tablet layout, with station
        // buttons and the complete-guide button.
        return ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE
                ? _createPhoneView(inflater)
                : _createTabletView(inflater);
    }

    private View _createPhoneView(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.right_menu_phone_guide, null);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

        _list = (ListView) view.findViewById(R.id.guideList);
        // While the list has no rows the progress bar shows in its place, which covers the wait
        // before the first fetch sets an adapter.
        _list.setEmptyView(progress);

        RadioButton buttonSbs6 = (RadioButton) view.findViewById(R.id.buttonSbs6);
        RadioButton buttonNet5 = (RadioButton) view.findViewById(R.id.buttonNet5);
        RadioButton buttonVeronica = (RadioButton) view.findViewById(R.id.buttonVeronica);

        // Each listener acts only on becoming checked, so the button that loses its check in the
        // same switch does not touch the list.
        buttonSbs6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The adapter field is read at the moment of the check, so this uses the
                    // adapter from the latest fetch, which may still be null.
                    _list.setAdapter(_adapterSbs6);
                }
            }
        });

        buttonNet5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _list.setAdapter(_adapterNet5);
                }
            }
        });

        buttonVeronica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _list.setAdapter(_adapterVeronica);
                }
            }
        });

        return view;

    }

    private View _createTabletView(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.right_menu_guide, null);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

        _list = (ListView) view.findViewById(R.id.guideList);
        _list.setEmptyView(progress);

        // The station buttons get CompoundButton listeners, so here they act as checkable buttons
        // just like the phone radio buttons.
        StationButton buttonSbs6 = (StationButton) view.findViewById(R.id.buttonSbs6);
        StationButton buttonNet5 = (StationButton) view.findViewById(R.id.buttonNet5);
        StationButton buttonVeronica = (StationButton) view.findViewById(R.id.buttonVeronica);

        Button buttonCompleteGuide = (Button) view.findViewById(R.id.completeGuide);

        buttonSbs6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _list.setAdapter(_adapterSbs6);
                }
            }
        });

        buttonNet5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _list.setAdapter(_adapterNet5);
                }
            }
        });

        buttonVeronica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _list.setAdapter(_adapterVeronica);
                }
            }
        });

        buttonCompleteGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to web page with guide
                LeaveAppDialogFragment dialog = new LeaveAppDialogFragment();
                dialog.setUrl("http://www.guide.example/tv-gids/complete-tv-gids");
                // Shown through the hosting fragment's fragment manager under a fixed tag.
                dialog.show(getFragment().getFragmentManager(), "leaveAppToGuideDialog");
            }
        });

        return view;
    }

    /**
     * Guide adapter is the adapter that serves the data of guides of a channel.
     */
    private class GuideAdapter extends BaseAdapter {

        /**
         * Row types for adapter
         */
        private static final int ROW_TYPE_PHONE = 0, ROW_TYPE_TABLET = 1;

        /**
         * Entries for this one station, taken from _guides when the adapter is built and never
         * refreshed; a later fetch builds new adapters instead.
         */
        private ArrayList<GuideEntry> _stationGuide;
        private GuideModel.Station _station;

        public GuideAdapter(GuideModel.Station station) {
            _station = station;
            _stationGuide = _guides.get(_station);
        }

        @Override
        public int getCount() {
            return _stationGuide.size();
        }

        @Override
        public Object getItem(int position) {
            return _stationGuide.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Depends only on the platform and not on the position, so all rows in one list share
            // a type and any recycled view matches the layout this branch inflates.
            return ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE
                    ? ROW_TYPE_PHONE
                    : ROW_TYPE_TABLET;
        }

        @Override
        public int getViewTypeCount() {
            // Two types are declared so that phone and tablet row layouts are never recycled into
            // each other.
            return 2;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            // The inflater is taken from the hosting fragment on every call rather than from a
            // stored context.
            LayoutInflater inflater = getFragment().getLayoutInflater(null);

            ViewHolder viewHolder;
            switch (getItemViewType(position)) {
                // Phone list
                case ROW_TYPE_PHONE:
                    // A null view means no row of this type is free for reuse, so the layout is
                    // inflated, its child views are looked up once, and they are stored in the
                    // tag.
                    if (view == null) {
                        view = inflater.inflate(R.layout.right_menu_phone_guide_item, parent, false);
                        viewHolder = new ViewHolder();
                        viewHolder.eventTime = (TextView) view.findViewById(R.id.time);
                        viewHolder.eventTitle = (TextView) view.findViewById(R.id.title);
                        viewHolder.eventLive = (ImageView) view.findViewById(R.id.live);

                        view.setTag(viewHolder);
                    }
                    else {
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    viewHolder.eventTime.setText(_stationGuide.get(position).getStartTime());
                    viewHolder.eventTitle.setText(_stationGuide.get(position).getName());
                    // The live marker is hidden on every phone row; INVISIBLE keeps its space, so
                    // the row layout does not shift.
                    viewHolder.eventLive.setVisibility(View.INVISIBLE);
                    break;

                // Tablet list
                case ROW_TYPE_TABLET:
                    if (view == null) {
                        view = inflater.inflate(R.layout.right_menu_guide_item, parent, false);
                        viewHolder = new ViewHolder();
                        viewHolder.eventTime = (TextView) view.findViewById(R.id.time);
                        viewHolder.eventTitle = (TextView) view.findViewById(R.id.title);

                        view.setTag(viewHolder);
                    }
                    else {
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    // Tablet rows colour the start time by station; the phone branch sets no
                    // colour.
                    switch (_station) {
                        case SBS6:
                            viewHolder.eventTime.setTextColor(getFragment().getResources().getColor(R.color.epg_time_sbs6));
                            break;
                        case NET5:
                            viewHolder.eventTime.setTextColor(getFragment().getResources().getColor(R.color.epg_time_net5));
                            break;
                        case VERONICA:
                            viewHolder.eventTime.setTextColor(getFragment().getResources().getColor(R.color.epg_time_veronica));
                            break;
                    }

                    viewHolder.eventTime.setText(_stationGuide.get(position).getStartTime());
                    viewHolder.eventTitle.setText(_stationGuide.get(position).getName());
                    break;
            }
            return view;
        }
    }

    /**
     * ViewHolder to prevent searching view for id
     */
    static class ViewHolder {
        TextView eventTime;
        TextView eventTitle;
        /**
         * Filled in only for phone rows; on tablet rows it stays null.
         */
        ImageView eventLive;
    }
}
