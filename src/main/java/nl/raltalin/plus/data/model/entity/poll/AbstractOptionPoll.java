/*
 * Adds a list of options of type T to a poll whose results are of type Y; the list starts empty,
 * and addOption appends options in the order it is called.
 */
package nl.raltalin.plus.data.model.entity.poll;

import java.util.ArrayList;

public abstract class AbstractOptionPoll<T, Y> extends AbstractPoll<Y> {
	
	private ArrayList<T> _options;
	
	// constructor
	public AbstractOptionPoll() {
		super();
		_options = new ArrayList<T>();
	}
	
	// setters
	public void addOption(T option) {
		_options.add(option);
	}

	// getters
	public ArrayList<T> getOptions() {
		return _options;
	}
	
}
