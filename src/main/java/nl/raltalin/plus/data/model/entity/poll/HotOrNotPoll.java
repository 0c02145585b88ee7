/*
 * A poll whose options each carry an id, a name, a default flag and an image, with results giving
 * a vote count per id. Options go into the list from AbstractOptionPoll and results into the
 * results list from AbstractPoll. Option and Result each have their own int id, and no code in
 * this class links the two.
 */
package nl.raltalin.plus.data.model.entity.poll;

import nl.raltalin.plus.data.model.entity.Image;

public class HotOrNotPoll extends AbstractOptionPoll<HotOrNotPoll.Option, HotOrNotPoll.Result> {

	// option class
	public static class Option {
		
		// private
		private int _id;
		private String _name;
		/**
		 * The flag is only stored; nothing here makes sure that just one option is the default.
		 */
		private boolean _isDefault;
		/**
		 * The per-option image is the only field this Option has beyond the id, name and default
		 * flag.
		 */
		private Image _image;
		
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
		
		public void setImage(Image image) {
			_image = image;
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

		public Image getImage() {
			return _image;
		}
	}
	
	// result class
	public static class Result {
		
		// private
		private int _id;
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
