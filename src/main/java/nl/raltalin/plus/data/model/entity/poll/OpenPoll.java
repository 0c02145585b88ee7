/*
 * A poll without options whose result records only an int id, kept in the results list inherited
 * from AbstractPoll.
 */
package nl.raltalin.plus.data.model.entity.poll;

public class OpenPoll extends AbstractPoll<OpenPoll.Result> {

	// result class
	public static class Result {
		
		// private
		private int _id;
		
		// setters
		public void setId(int id) {
			_id = id;
		}
		
		// getters
		public int getId() {
			return _id;
		}
		
	}

}
