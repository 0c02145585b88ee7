/*
 * Defines the option and result shapes for a poll with named choices: an Option has an int id, a
 * name and a default flag, and a Result has an id and a vote count. Options go into the list
 * inherited from AbstractOptionPoll and results into the results list from AbstractPoll.
 */
package nl.raltalin.plus.data.model.entity.poll;

public class MultiOptionPoll extends AbstractOptionPoll<MultiOptionPoll.Option, MultiOptionPoll.Result> {
	
	// option class
	public static class Option {
		
		// private
		private int _id;
		private String _name;
		/**
		 * Only stored; nothing here limits how many options may be marked default.
		 */
		private boolean _isDefault;
		
		// setters
		public void setId(int id) {
			_id = id;
		}
		
		public void setName(String name) {
			_name = name;
		}
		
		public void setIsDefault(boolean isDefault) {
			_isDefault = isDefault;
		}
		
		// getters
		public int getId() {
			return _id;
		}
		
		public String getName() {
			return _name;
		}
		
		public boolean getIsDefault() {
			return _isDefault;
		}
		
	}
	
	// result class
	public static class Result {
		
		// private
		private int _id;
		/**
		 * A plain int that stays 0 until setVotes is called.
		 */
		private int _votes;
		
		// setters
		public void setId(int id) {
			_id = id;
		}
		
		public void setVotes(int votes) {
			_votes = votes;
		}
		
		// getters
		public int getId() {
			return _id;
		}
		
		public int getVotes() {
			return _votes;
		}
		
	}
	
}
