/*
 * A poll without options whose result holds a vote count and an average rating.
 */
package nl.raltalin.plus.data.model.entity.poll;

public class RatingPoll extends AbstractPoll<RatingPoll.Result> {
	
	// result class
	public static class Result {
		
		// private
		private int _votes;
		/**
		 * Held as an int, so a fractional average such as 3.5 cannot be stored; SliderPoll.Result
		 * uses a float instead.
		 */
		private int _average;
		
		// setters
		public void setVotes(int votes) {
			_votes = votes;
		}
		
		public void setAverage(int average){
			_average = average;
		}
		
		// getters
		public int getVotes() {
			return _votes;
		}
		
		public int getAverage() {
			return _average;
		}
	}

}
