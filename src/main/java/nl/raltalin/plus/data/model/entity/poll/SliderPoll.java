/*
 * A poll answered on a numeric scale from rangeStart to rangeEnd in steps of rangeIncrement, with
 * a result that holds the vote count and a float average. The three range values are set one by
 * one, and none is checked against the others.
 */
package nl.raltalin.plus.data.model.entity.poll;

public class SliderPoll extends AbstractPoll<SliderPoll.Result> {

	// private
	private int _rangeStart;
	private int _rangeEnd;
	/**
	 * A float step allows fractional steps between integer ends: 0 to 2 in steps of 0.5 gives 0,
	 * 0.5, 1, 1.5 and 2.
	 */
	private float _rangeIncrement;
	
	// setters
	public void setRangeStart(int rangeStart) {
		_rangeStart = rangeStart;
	}
	
	public void setRangeEnd(int rangeEnd) {
		_rangeEnd = rangeEnd;
	}
	
	public void setRangeIncrement(float rangeIncrement) {
		_rangeIncrement = rangeIncrement;
	}
	
	// getters
	public int getRangeStart() {
		return _rangeStart;
	}
	
	public int getRangeEnd() {
		return _rangeEnd;
	}
	
	public float getRangeIncrement() {
		return _rangeIncrement;
	}
	
	// result class
	public static class Result {
		
		// private
		private int _votes;
		/**
		 * A float, unlike RatingPoll's int average, so a value such as 3.5 is kept as it is.
		 */
		private float _average;
		
		// setters
		public void setVotes(int votes) {
			_votes = votes;
		}
		
		public void setAverage(float average){
			_average = average;
		}
		
		// getters
		public int getVotes() {
			return _votes;
		}
		
		public float getAverage() {
			return _average;
		}
	}
}
