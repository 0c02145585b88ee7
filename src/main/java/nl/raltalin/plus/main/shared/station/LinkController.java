/*
 * Shows a list of links fetched from the link model, with the progress bar as the list's empty
 * view until results arrive. _onCreateView builds the layout and keeps the ListView in _list. Each
 * resume starts a fetch whose callback either stores the result in _linkItems and installs a
 * LinksAdapter, or hides the progress bar when nothing came back. _onDestroyView clears _list so
 * that a late callback does nothing. Tapping a row opens a leave-app dialog for that link's
 * fallback URL.
 */
package nl.raltalin.plus.main.shared.station;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.TextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.LinkModel;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Link;
import nl.raltalin.plus.dialog.LeaveAppDialogFragment;

public class LinkController extends Controller {

    private static final String TAG = LinkController.class.getName();
    private static final boolean DEBUG = false;
    private ListView _list;
    private ArrayList<Link> _linkItems;

    public LinkController(Context context) {
        super(context);
    }

    @Override
    protected void _onResume() {
        super._onResume();

        // fetch links
        ServiceContainer.getInstance().getLinkModel().fetchLinks(new LinkModel.OnFetchListener() {
            @Override
            public void onFetchComplete(ArrayList<Link> result) {
                // The view may have been destroyed while the fetch ran; the next resume fetches
                // again for the new view.
                if (_list == null) {
                    return;
                }
                // A null or empty result leaves the list without an adapter, so hiding the empty
                // view removes the spinner and shows an empty screen; _linkItems keeps whatever it
                // held before.
                if (result == null || result.isEmpty()) {
                    _list.getEmptyView().setVisibility(View.GONE);
                } else {
                    // The adapter reads _linkItems on every call, so the field must hold the new
                    // list before the adapter is attached.
                    _linkItems = result;

                    LinksAdapter adapter = new LinksAdapter();
                    _list.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    protected View _onCreateView(LayoutInflater inflater) {
        // create view and set layout
        View layout;
        layout = inflater.inflate(R.layout.station, null);

        // get views
        ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
        // Kept in a field because the fetch callback and _onDestroyView both use it after this
        // method returns.
        _list = (ListView) layout.findViewById(R.id.list);

        // register views for behaviour
        _list.setEmptyView(progress);

        TextView appName = (TextView) layout.findViewById(R.id.appName);
        appName.setText(ServiceContainer.getInstance().getUtils().getAppName());



        // return view
        return layout;
    }

    @Override
    protected void _onDestroyView() {
        super._onDestroyView();
        // The fetch callback checks this null to tell that its view is gone.
        _list = null;
    }

    /**
     * Reads the outer _linkItems directly, so it must only be created once that field is non-null,
     * as the fetch callback does.
     */
    private class LinksAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _linkItems.size();
        }

        @Override
        public Object getItem(int position) {
            return _linkItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no own id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getFragment().getLayoutInflater(null);
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // its own listener and fresh views.
            convertView = inflater.inflate(R.layout.station_link, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // prepare leave app dialog
                    LeaveAppDialogFragment leaveAppDialog = new LeaveAppDialogFragment();
                    // The position is captured final, and the link is read from _linkItems at
                    // click time.
                    leaveAppDialog.setUrl(_linkItems.get(position).getFallbackUrl());
                    leaveAppDialog.show(getFragment().getFragmentManager(), "leaveAppDialog");
                }
            });

            final TextView linkView = (TextView) convertView.findViewById(R.id.link);
            linkView.setText(_linkItems.get(position).getTitle());

            // The fresh row is not laid out yet, so the icon's size comes from its layout.
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            Image iconImage = _linkItems.get(position).getIcon();
            String iconUrl = iconImage.getURL(iconImage.getFormat(iconView.getLayoutParams().width, iconView.getLayoutParams().height));
            // Picasso loads the icon in the background and sets it on iconView when it arrives.
            Picasso.with(getContext())
                    .load(iconUrl)
                    .into(iconView);

            return convertView;
        }
    }
}
