/*
 * Holds one run on a timeline: its episode, start and end dates, air status, social keywords, raw
 * JSON and items. setItems links each item back to the run, and the neighbour lookups find this
 * run's place in the timeline's run array. The item filters and getProgress read the items and
 * dates as they stand. update merges a newer Run into this one, keeping existing Item instances
 * whose guid matches.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Run extends AbstractEntity {

	public enum Status {
		UNAIRED, CURRENT, AIRED
	}

	private int _guid;
	private Timeline _timeline;
	@Updateable
	private Episode _episode;
	@Updateable
	private Date _startAt;
	@Updateable
	private Date _endAt;
	@Updateable
	private Status _status;
	@Updateable
	private String[] _twitterHashtags;
	@Updateable
	private String[] _twitterCelebrities;
	@Updateable
	private String[] _buzzKeywords;
	@Updateable
	private String _json;
	private Item[] _items;

	// #region getter & setters

	public int getGuid() {
		return _guid;
	}

	public void setGuid(int value) {
		this._guid = value;
	}

	public Timeline getTimeline() {
		return _timeline;
	}

	public void setTimeline(Timeline value) {
		this._timeline = value;
	}

	public Episode getEpisode() {
		return _episode;
	}

	public void setEpisode(Episode value) {
		this._episode = value;
	}

	public Date getStartAt() {
		return _startAt;
	}

	public void setStartAt(Date value) {
		this._startAt = value;
	}

	public Date getEndAt() {
		return _endAt;
	}

	public void setEndAt(Date value) {
		this._endAt = value;
	}

	public Status getStatus() {
		return _status;
	}

	public void setStatus(Status value) {
		this._status = value;
	}

	public String[] getTwitterHashtags() {
		return _twitterHashtags;
	}

	public void setTwitterHashtags(String[] value) {
		this._twitterHashtags = value;
	}

	public String[] getTwitterCelebrities() {
		return _twitterCelebrities;
	}

	public void setTwitterCelebrities(String[] value) {
		this._twitterCelebrities = value;
	}

	public String[] getBuzzKeywords() {
		return _buzzKeywords;
	}

	public void setBuzzKeywords(String[] value) {
		this._buzzKeywords = value;
	}

	public Item[] getItems() {
		return _items;
	}

	/**
	 * A linear scan returning the first item with the guid, or null when none matches; _items must
	 * be set first.
	 */
	public Item getItem(int guid) {
		for (int i = 0; i < _items.length; i++) {
			if (_items[i].getGuid() == guid)
				return _items[i];
		}
		return null;
	}

	public void setItems(Item[] value) {
		this._items = value;
		// Each item's run is set to this one; a null array throws here.
		for (int i = 0; i < value.length; i++)
			value[i].setRun(this);
	}

	public String getJSON() {
		return _json;
	}

	public void setJSON(String value) {
		this._json = value;
	}

	// #endregion

	// #region has niece functions

	public Run getPreviousRun() {
		// Finds this run with List.indexOf, which compares by equals; the timeline must be set.
		// Index 0 (the first run) and -1 (not found) both give null.
		int index = Arrays.asList(getTimeline().getRuns()).indexOf(this);
		return index >= 1 ? getTimeline().getRuns()[index - 1] : null;
	}

	public Run getNextRun() {
		int index = Arrays.asList(getTimeline().getRuns()).indexOf(this);
		// The last run in the timeline, or a run not found (-1), gives null.
		return index >= 0 && getTimeline().getRuns().length > index + 1 ? getTimeline().getRuns()[index + 1] : null;
	}

	public boolean isCurrent() {
		return getStatus() == Status.CURRENT;
	}

	public Item getHomeItem() {
		for (Item item : getItems()) {
			if (item.getType() == Item.Type.HOME) {
				return item;
			}
		}

		return null;
	}

	public Item getPreviewItem() {
		for (Item item : getItems()) {
			if (item.getType() == Item.Type.PREVIEW) {
				return item;
			}
		}

		return null;
	}

	public Item getCurrentItem() {
		// Only a CURRENT run has a current item; for any other run this returns null without
		// looking at the items, and otherwise the first CURRENT item wins.
		if (isCurrent()) {
			for (Item item : getItems()) {
				if (item.isCurrent()) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps items in their original order; items whose hidden flag is null count as visible.
	 */
	public Item[] getVisibleItems() {
		ArrayList<Item> items = new ArrayList<Item>();
		for (Item item : getItems()) {
			if (!item.isHidden()) {
				items.add(item);
			}
		}
		return items.toArray(new Item[] {});
	}

	public Item[] getVisibleMainItems() {
		ArrayList<Item> items = new ArrayList<Item>();
		for (Item item : getItems()) {
			if (!item.isHidden() && item.isMain()) {
				items.add(item);
			}
		}
		return items.toArray(new Item[] {});
	}

	public Item[] getOpenItems() {
		ArrayList<Item> items = new ArrayList<Item>();
		for (Item item : getItems()) {
			// Only OPEN counts; CLOSED, OPEN_ON_START and a null open status are all left out.
			if (item.getOpenStatus() == Item.OpenStatus.OPEN) {
				items.add(item);
			}
		}
		return items.toArray(new Item[] {});
	}

	public float getProgress() {
		float result = 0;
		// AIRED gives 1 and UNAIRED gives 0; any other status, including null, takes the time
		// branch.
		if (getStatus() == Status.AIRED) {
			result = 1;
		} else if (getStatus() == Status.UNAIRED) {
			result = 0;
		} else {

			// Elapsed share of the run. For a run from 10:00 to 11:00, at 10:15 total is 3,600,000
			// ms and diff is 900,000 ms, giving 0.25. Before the start diff is negative and is
			// raised to 0, after the end the result is capped at 1, and a zero or negative
			// duration gives 0. Both dates must be set here.
			long total = getEndAt().getTime() - getStartAt().getTime();
			long diff = new Date().getTime() - getStartAt().getTime();
			result = total <= 0 ? 0 : diff / (float) total;
			result = Math.min(result, 1);
			result = Math.max(result, 0);
		}
		return result;
	}

	// #endregion

	// #region updates

	@Override
	public void update(AbstractEntity entity) {
		// The cast below requires entity to be a Run; the inherited update runs first.
		super.update(entity);

		Run updatedRun = (Run) entity;
		// The merged array follows the updated run's order and size. An item whose guid is already
		// here is updated in place and kept, a new guid is taken over as given, and items missing
		// from the update are dropped.
		Item[] items = new Item[updatedRun.getItems().length];
		for (int i = 0; i < items.length; i++) {
			Item currentItem = getItem(updatedRun.getItems()[i].getGuid());
			if (currentItem == null)
				currentItem = updatedRun.getItems()[i];
			else
				currentItem.update(updatedRun.getItems()[i]);
			items[i] = currentItem;
		}
		// setItems sets the run back-reference on every merged item, including those taken from
		// updatedRun, which pointed at that run before.
		setItems(items);
	}

	// #endregion
}
