/*
 * Holds a quiz's settings and state: id, name, guided flag, extra-condition flags and texts,
 * required fields, the question list with a current poll, submit URL, conditions, dates, a status
 * string and the correct answers. The fields are independent of each other: the question count is
 * not derived from the question list, and the current poll is not checked against it.
 */
package nl.raltalin.plus.data.model.entity;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;

import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;

public class Quiz extends AbstractEntity {

	/**
	 * Starts at Integer.MIN_VALUE rather than 0 and keeps that value until setId is called.
	 */
	private int _id = Integer.MIN_VALUE;
	private String _name;
	private boolean _guided;
	private boolean _extraCondition;
	private boolean _extraConditionRequired;
	private String _extraConditionText;
	/**
	 * Stored and returned as the same array, not copied.
	 */
	private String[] _requiredFields;
	private int _questionCount;
	private AbstractPoll<?> _currentPoll;
	private ArrayList<AbstractPoll<?>> _questions;
	private String _submitURL;
	private String _conditions;
	private Date _createdAt, _startAt, _endAt;
	/**
	 * A plain String here, not an enum as in Item and Run, so no set of values is enforced.
	 */
	private String _status;
	private String _instructionConditionText;

	/**
	 * Created empty with the Quiz and keyed by int, so getCorrectAnswers returns null only after
	 * setCorrectAnswers is given null. The getter hands out this same instance, so callers adding
	 * to it change the quiz.
	 */
	private SparseArray<Object> _correctAnswers = new SparseArray<Object>();

	// #region getters & setters

	public int getId() {
		return _id;
	}

	public void setId(int value) {
		this._id = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		this._name = value;
	}

	public boolean hasExtraCondition() {
		return _extraCondition;
	}

	public void setHasExtraCondition(boolean value) {
		this._extraCondition = value;
	}

	public boolean getExtraConditionRequired() {
		return this._extraConditionRequired;
	}

	public void setExtraConditionRequired(boolean value) {
		this._extraConditionRequired = value;
	}

	public String getExtraConditionText() {
		return _extraConditionText;
	}

	public void setExtraConditionText(String value) {
		this._extraConditionText = value;
	}

	public SparseArray<Object> getCorrectAnswers() {
		return _correctAnswers;
	}

	public void setCorrectAnswers(SparseArray<Object> value) {
		this._correctAnswers = value;
	}

	public String[] getRequiredFields() {
		return _requiredFields;
	}

	public void setRequiredFields(String[] value) {
		this._requiredFields = value;
	}

	public int getQuestionCount() {
		return _questionCount;
	}

	public void setQuestionCount(int value) {
		this._questionCount = value;
	}

	public AbstractPoll<?> getCurrentPoll() {
		return _currentPoll;
	}

	public void setCurrentPoll(AbstractPoll<?> value) {
		this._currentPoll = value;
	}

	public ArrayList<AbstractPoll<?>> getQuestions() {
		return _questions;
	}

	/**
	 * The list is stored by reference; _questionCount and _currentPoll are not updated from it.
	 */
	public void setQuestions(ArrayList<AbstractPoll<?>> value) {
		this._questions = value;
	}

	public String getSubmitURL() {
		return _submitURL;
	}

	public void setSubmitURL(String value) {
		this._submitURL = value;

	}

	public String getConditions() {
		return _conditions;
	}

	public void setConditions(String value) {
		this._conditions = value;
	}

	public Date getCreatedAt() {
		return _createdAt;
	}

	public void setCreatedAt(Date value) {
		this._createdAt = value;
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

	public void setGuided(boolean value) {
		_guided = value;
	}

	public boolean isGuided() {
		return _guided;

	}

	public void setStatus(String value) {
		_status = value;
	}

	public String getStatus() {
		return _status;
	}

	public void setInstructionConditionText(String value) {
		_instructionConditionText = value;
	}

	public String getInstructionConditionText() {
		return _instructionConditionText;
	}

	// #endregion

}
