/*
 * Keeps an ordered array of runs and a message, and finds runs and items inside them. Runs can be
 * looked up by guid, by the current flag or by being the first unaired one. setRuns points each
 * run back at this timeline. update merges a newer timeline into this one and reuses the Run
 * objects that already exist here, matched by guid, so references to them held elsewhere see the
 * new data.
 */
package nl.raltalin.plus.data.model.entity;

public class Timeline extends AbstractEntity {
	
	// private
	private Run[] _runs;
	private String _message;
	
	// constructor
	public Timeline() {
		super();
		// Starting with an empty array lets every lookup loop run zero times and return null
		// before setRuns is ever called.
		_runs = new Run[0];
	}
	
	// setters
	public void setRuns(Run[] runs) {
		// The array is kept by reference, and a null array throws at the length check; each run's
		// back-reference is overwritten with this timeline.
		_runs = runs;
		for(int i=0; i<_runs.length; i++)
			_runs[i].setTimeline(this);
	}
	
	public void setMessage(String message) {
		_message = message;
	}
	
	// getters
	public Run[] getRuns() {
		return _runs;
	}
	
	public Run getRun(int guid) {
		for(int i=0; i<_runs.length; i++)
			if(_runs[i].getGuid() == guid)
				return _runs[i];
		return null;
	}
	
	public Run getCurrentRun() {
		// If several runs are flagged current, the first in array order wins.
		for(int i=0; i<_runs.length; i++)
			if(_runs[i].isCurrent())
				return _runs[i];
		return null;
	}

	public Run getNextRun() {
		// "Next" means the first UNAIRED run in array order.
		for(int i=0; i<_runs.length; i++)
			if(_runs[i].getStatus() == Run.Status.UNAIRED)
				return _runs[i];
		return null;
	}

	public Item getCurrentItem() {
		Run currentRun = getCurrentRun();
		if (currentRun != null) {
			return currentRun.getCurrentItem();
		}
		return null;
	}

	/**
	 * Returns the first unaired item of the next run, if any. If there is no such run or item, null is returned.
	 */
	public Item getNextItem() {
		// getNextRun is called twice, and both calls find the same run because nothing changes
		// between them.
		if (getNextRun() == null) return null;
		Item[] items = getNextRun().getItems();
		if (items != null) {
			for (Item item : items) {
				if (item.getStatus() == Item.Status.UNAIRED) {
					return item;
				}
			}
		}
		return null;

	}
	
	public String getMessage() {
		return _message;
	}
	
	public Item getItem(int guid) {
		// Returns the first item with a matching guid, scanning runs in order; each run's
		// getItems() must be non-null here, unlike in getNextItem.
		for(Run run : getRuns())
			for(Item item : run.getItems())
				if(item.getGuid() == guid)
					return item;
		return null;
	}
	
	@Override
	public void update(AbstractEntity entity) {
		super.update(entity);
		Timeline timeline = (Timeline) entity;

		// The result takes its length and order from the incoming timeline, so runs missing from
		// it are dropped and new ones are adopted as they are: existing guids 1,2 and incoming 2,3
		// give [existing 2 updated, incoming 3].
		Run[] runs = new Run[timeline.getRuns().length];
		for(int i=0; i<runs.length; i++) {
			Run run = this.getRun(timeline.getRuns()[i].getGuid());
			if(run == null) {
				run = timeline.getRuns()[i];
			} else {
				run.update(timeline.getRuns()[i]);
			}
			runs[i] = run;
		}
		// setRuns re-points adopted runs at this timeline instead of the incoming one.
		this.setRuns(runs);
		this.setMessage(timeline.getMessage());
	}
	
}
