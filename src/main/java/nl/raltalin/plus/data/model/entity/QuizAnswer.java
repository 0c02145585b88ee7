/*
 * Holds one answer to a quiz poll: an answer id, the answer text, the poll it belongs to and a
 * Type of STRING or INTEGER. Unlike the other entities, it does not extend AbstractEntity.
 */
package nl.raltalin.plus.data.model.entity;

import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;

public class QuizAnswer {

	public enum Type {
		STRING, INTEGER
	}

	private int _answerId;
	/**
	 * Held as a String whatever Type is set; nothing in this class converts it.
	 */
	private String _answer;
	private AbstractPoll<?> _poll;
	private Type _type;

	// #region getter ans setters

	public void setType(Type value) {
		this._type = value;
	}

	public Type getType() {
		return _type;
	}

	public void setPoll(AbstractPoll<?> value) {
		this._poll = value;
	}

	public AbstractPoll<?> getPoll() {
		return _poll;
	}

	public void setAnswerId(int value) {
		this._answerId = value;
	}

	public int getAnswerId() {
		return _answerId;
	}

	public void setAnswer(String value) {
		this._answer = value;
	}

	public String getAnswer() {
		return _answer;
	}

	// #endregion
}
