/*
 * A poll kind whose result holds only an int id, with no options and no fields beyond those of
 * AbstractPoll.
 */
package nl.raltalin.plus.data.model.entity.poll;

public class UnknownPoll extends AbstractPoll<UnknownPoll.Result> {
    public static class Result {
        private int _id;
        public void setId(int _id) {
            // The parameter has the same name as the field, so the assignment needs "this." to
            // reach the field.
            this._id = _id;
        }

        public int getId() {
            return _id;
        }
    }
}
