package nl.raltalin.plus.data.model;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Message;
import nl.raltalin.plus.data.model.entity.Run;
import nl.raltalin.plus.data.model.entity.Timeline;

import org.json.JSONObject;

/**
 * Represents the state of the data cursor.
 * <p/>
 * Has one database item that's selected and one that's current.
 * <p/>
 * The selected item is the one we are framing (both header and runview)
 * The current item is the one that's airing on tv
 * <p/>
 * Whenever a run is selected, the selected item also needs to be set, and framed.
 */
public class StateModel {

    private static final String TAG = StateModel.class.getName();
    private static final boolean DEBUG = false;

    private ArrayList<OnChangeListener> _changeListeners = new ArrayList<OnChangeListener>();
    private ArrayList<OnLoadListener> _loadListeners = new ArrayList<OnLoadListener>();
    private Timeline _timeline = new Timeline();
    private Item _selectedItem = null;
    private boolean _isLoading = false;

    private final RunModel _runModel;
    private final MessageModel _messageModel;

    public StateModel(final RunModel runModel, final MessageModel messageModel) {
        _runModel = runModel;
        _messageModel = messageModel;

        // Any timeline update on the "main" channel reloads the whole timeline, with no completion
        // callback.
        _messageModel.addListener("main", "timeline:update", new MessageModel.OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(Message message) {
                refreshTimeline(null);
            }
        });

        _messageModel.addListener("main", "current", new MessageModel.OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(Message message) {
                _onCurrentMessageReceived(message);
            }
        });
    }

    public Timeline getTimeline() {
        return _timeline;
    }

    private void _setTimeline(final Timeline timeline) {
        // Read before update() because the timeline is updated in place, so the old current item
        // would be lost afterwards.
        final Item oldCurrentItem = _timeline.getCurrentItem();

        // Update timeline data
        _timeline.update(timeline);

        // Notify listeners of change in timeline
        for (Iterator<OnChangeListener> iterator = _changeListeners.iterator(); iterator.hasNext(); ) {
            OnChangeListener listener = iterator.next();
            listener.onTimelineChange(_timeline);
        }

        // Notify listeners if current item has changed
        final Item newCurrentItem = _timeline.getCurrentItem();
        // A reference check: a new item object for the same broadcast still counts as a change.
        if (newCurrentItem != oldCurrentItem) {
            for (Iterator<OnChangeListener> iterator = _changeListeners.iterator(); iterator.hasNext(); ) {
                OnChangeListener listener = iterator.next();
                listener.onCurrentItemChange(newCurrentItem, oldCurrentItem);
            }
        }
    }

    public String getMessage() {
        return _timeline.getMessage();
    }

    public Item getCurrentItem() {
        return _timeline.getCurrentItem();
    }

    public Item getNextItem() {
        return _timeline.getNextItem();
    }

    public Item getItem(int guid) {
        return _timeline.getItem(guid);
    }

    public Run getCurrentRun() {
        // Null when the timeline has no current item.
        return (getCurrentItem() == null ? null : getCurrentItem().getRun());
    }

    public Run getNextRun() {
        return _timeline.getNextRun();
    }

    public Item getSelectedItem() {
        return _selectedItem;
    }

    public Run getSelectedRun() {
        return (_selectedItem == null ? null : _selectedItem.getRun());
    }

    /**
     * The run must be non-null. A run with no items selects null, which clears the selection.
     */
    public void selectRun(Run run, boolean automated) {
        Item item = null;
        if (run.isCurrent()) {
            item = run.getCurrentItem();
        } else if (run.getItems().length > 0) {
            item = run.getItems()[0];
        }
        selectItem(item, automated);
    }

    public void selectItem(final Item item, final boolean automated) {
        // A null item clears the selection. An item of the already selected run is selected at
        // once without loading.
        Log.d(TAG, "Select item " + item + " automated " + automated);
        if (item == null) {
            // Unselect the item if null was passed
            _selectItem(null, automated);

        } else if (item.getRun() != getSelectedRun()) {
            // Item's parent is different than the currently selected item, so we need to fetch data first

            _isLoading = true;
            // Notify onLoadListeners about the imminent load
            for (OnLoadListener listener : _loadListeners) {
                listener.onPreLoad(item.getRun());
            }

            // Start async load

            final Item selectedItem = item;
            // Runs are compared by reference, so a fetch happens whenever the item belongs to a
            // different run object than the selected one, even if the guid is the same. The
            // fetched details are merged into the item's own run object, so the item keeps its
            // existing run reference.
            ServiceContainer.getInstance().getRunModel().fetchRunDetails((item.getRun()).getGuid(), new RunModel.OnRunFetchCompleteListener() {
                @Override
                public void onRunFetchComplete(final Run run) {
                    if (run != null) {
                        selectedItem.getRun().update(run);

                        // The fetched run fills in the layers; if they are still missing the
                        // selection stays as it was, but onPostLoad still fires.
                        if (selectedItem.getLayers() != null) {
                            _selectItem(selectedItem, automated);

                        } else {
                            Log.e(TAG, "Selected item still has no layers");
                        }
                    }
                    _isLoading = false;
                    for (OnLoadListener listener : _loadListeners) {
                        listener.onPostLoad(run);
                    }
                }
            });

        } else {
            // Item's parent is the same as the currently selected item, so we can continue immediately
            _selectItem(item, automated);
        }
    }

    private void _selectItem(final Item item, final boolean automated) {
        Item useItem = item;

        // _selectItem() assumes you've passed an item, which also has an initialized parent run object.
        // The selected run is determined here based on the run status.

        // Our logic here is that unaired runs should be framed on their trailer/preview clip
        // Current runs should be framed on the current video
        // Aired runs should be framed on the home

        if (useItem != null && useItem.getOpenStatus() != Item.OpenStatus.OPEN) {
            switch (useItem.getRun().getStatus()) {
                case UNAIRED:
                    if (useItem.getRun().getPreviewItem() != null) useItem = useItem.getRun().getPreviewItem();
                    else if (useItem.getRun().getHomeItem() != null) useItem = useItem.getRun().getHomeItem();
                    else if (useItem.getRun().getVisibleMainItems().length > 0) useItem = useItem.getRun().getVisibleMainItems()[0];
                    else if (useItem.getRun().getItems().length > 0) useItem = useItem.getRun().getItems()[0];
                    else useItem = null;
                    break;

                case CURRENT:
                    if (useItem.getRun().getCurrentItem() != null) useItem = useItem.getRun().getCurrentItem();
                    else if (useItem.getRun().getHomeItem() != null) useItem = useItem.getRun().getHomeItem();
                    else if (useItem.getRun().getVisibleMainItems().length > 0) useItem = useItem.getRun().getVisibleMainItems()[0];
                    else if (useItem.getRun().getItems().length > 0) useItem = useItem.getRun().getItems()[0];
                    else useItem = null;
                    break;

                case AIRED:
                    if (useItem.getRun().getHomeItem() != null) useItem = useItem.getRun().getHomeItem();
                    else if (useItem.getRun().getVisibleMainItems().length > 0) useItem = useItem.getRun().getVisibleMainItems()[0];
                    else if (useItem.getRun().getItems().length > 0) useItem = useItem.getRun().getItems()[0];
                    else useItem = null;
                    break;
            }
        }

        _selectedItem = useItem;

        // Notify listeners of selected item
        for (Iterator<OnChangeListener> iterator = _changeListeners.iterator(); iterator.hasNext(); ) {
            OnChangeListener listener = iterator.next();
            listener.onSelectedItemChange(_selectedItem, automated);
        }
    }

    public void addOnChangeListener(OnChangeListener onChangeListener) {
        _changeListeners.add(onChangeListener);
    }

    public void removeOnChangeListener(OnChangeListener onChangeListener) {
        _changeListeners.remove(onChangeListener);
    }

    /**
     * The returned task lets the caller cancel the fetch; the listener may be null.
     */
    public AsyncTask<?, ?, ?> refreshTimeline(final OnTimelineRefreshCompleteListener listener) {
        return _runModel.fetchTimeline(new RunModel.OnTimelineFetchCompleteListener() {
            @Override
            public void onTimelineFetchComplete(final Timeline timeline) {
                // A failed fetch keeps the current timeline, but the caller is still told, with a
                // null timeline.
                if (timeline != null) {
                    _setTimeline(timeline);
                }
                if (listener != null) {
                    listener.onTimelineRefreshComplete(timeline);
                }
            }
        });
    }

    private void _onCurrentMessageReceived(Message message) {
        if (message.getParams() instanceof JSONObject) {
            JSONObject params = (JSONObject)message.getParams();
            int runGuid = SBSAPIUtils.getInt(params, "runGuid", -1);
            int itemGuid = SBSAPIUtils.getInt(params, "itemGuid", -1);
            // A missing guid reads as -1, so both must be present and non-negative. Guids not
            // found in the loaded timeline are ignored and no refresh is triggered.
            if (runGuid >= 0 && itemGuid >= 0) {

                Run run = getTimeline().getRun(runGuid);
                if (run != null) {
                    Item item = run.getItem(itemGuid);
                    if (item != null) {

                        // The old current run and item are read before the new statuses are set,
                        // because getCurrentItem reads the timeline rather than a stored field.
                        Run oldCurrentRun = getCurrentRun();
                        Item oldCurrentItem = getCurrentItem();
                        if (oldCurrentRun != null && oldCurrentRun != run) {
                            oldCurrentRun.setStatus(Run.Status.AIRED);
                        }
                        if (oldCurrentItem != null && oldCurrentItem != item) {
                            oldCurrentItem.setStatus(Item.Status.AIRED);
                        }

                        run.setStatus(Run.Status.CURRENT);
                        // Marking the item OPEN makes _selectItem keep it as is instead of
                        // reframing it to the run's home or preview item.
                        item.setOpenStatus(Item.OpenStatus.OPEN);
                        item.setStatus(Item.Status.CURRENT);

                        // Only onCurrentItemChange fires here; onTimelineChange is not sent for
                        // these status changes.
                        if (item != oldCurrentItem) {
                            for (OnChangeListener listener: _changeListeners) {
                                listener.onCurrentItemChange(item, oldCurrentItem);
                            }
                        }
                   }
                }
            }
        }
    }

    public void addOnLoadListener(OnLoadListener onLoadListener) {
        _loadListeners.add(onLoadListener);
    }

    public void removeOnLoadListener(OnLoadListener onLoadListener) {
        _loadListeners.remove(onLoadListener);
    }

    public boolean isLoading() {
        return _isLoading;
    }

    /**
     * TimelineListener interface.
     * Gets notified of any changes in the timeline
     * <p/>
     * <p/>Listeners need to be registered in {@link StateModel#addOnChangeListener addOnChangeListener()}</p>
     */
    public interface OnChangeListener {
        public abstract void onTimelineChange(Timeline timeline);

        public abstract void onCurrentItemChange(Item currentItem, Item previousItem);

        public abstract void onSelectedItemChange(Item selectedItem, boolean automated);
    }

    /**
     * No-op defaults so a listener only overrides the callbacks it needs.
     */
    public static abstract class SimpleOnChangeListener implements OnChangeListener {
        public void onTimelineChange(Timeline timeline) { }
        public void onCurrentItemChange(Item currentItem, Item previousItem) { }
        public void onSelectedItemChange(Item selectedItem, boolean automated) { }
    }

    /**
     * LoadListener interface.
     * Gets notified when a run is being loaded into the selected item
     * <p/>
     * <p/>Listeners need to be registered in {@link StateModel#addOnLoadListener addOnLoadListener()}</p>
     */
    public interface OnLoadListener {
        public abstract void onPreLoad(Run run);

        public abstract void onPostLoad(Run run);
    }

    public interface OnTimelineRefreshCompleteListener {
        public void onTimelineRefreshComplete(Timeline timeline);
    }
}
