/*
 * Base class for every poll kind, holding question text, status, type, display rule, dates, vote
 * URL, image, answer texts and correct answers, with the result type T chosen by each subclass.
 * The constructor sets the id to Integer.MIN_VALUE and creates an empty correct-answer list. It
 * leaves the results list null, so addResult fails until setResults has been called. Subclasses
 * add only their own result shape and, for some, options or a range.
 */
package nl.raltalin.plus.data.model.entity.poll;

import java.util.ArrayList;
import java.util.Date;

import nl.raltalin.plus.data.model.entity.AbstractEntity;
import nl.raltalin.plus.data.model.entity.Image;

public abstract class AbstractPoll<T> extends AbstractEntity {
	
	// types
	public enum Type {
		/**
		 * This value is stored separately from the concrete subclass, and nothing here checks that
		 * the two agree.
		 */
		OPEN,
		MULTIOPTION,
		SLIDER,
		HOTORNOT,
		VOTE,
		RATING
	}
	
	public enum ShowResult {
		YES,
		NO,
		POSTVOTE,
		COMPARE
	}
	
	/**
	 * Null until setStatus is called, because the constructor does not set it.
	 */
	public enum Status {
		OPEN,
		CLOSED,
		REVEALED
	}

	// private
	private int _id;
	private String _name;
	private String _body;
	private Status _status;
	private Type _type;
	private String _responseType;
	private boolean _anonymous;
	private ShowResult _showResult;
	private Date _createdAt;
	private Date _startAt;
	private Date _endAt;
	private String _voteURL;
	/**
	 * Null until setResults is called; addResult appends to whatever list was last passed in.
	 */
	private ArrayList<T> _results;
	/**
	 * Kept as a string, so ordering by it is text ordering: "10" sorts before "9".
	 */
	private String _sortIndex;
	private int _questionIndex;
	private Image _image;
	private int _imageHeight;

	// "YourAnswer" texts
	private String _yourAnswerText;
	private String _yourAnswerCorrectText;
	private String _yourAnswerWrongText;

	// "OthersAnswer" texts
	private String _othersAnswerText;
	private String _othersAnswerClosedText;

	/**
	 * One correct answer, given by option id, free text or both; a new instance has option id 0
	 * and a null answer.
	 */
	public static class CorrectAnswer {
		private int _optionId;
		private String _answer;

		public void setOptionId(int optionId) {
			_optionId = optionId;
		}

		public int getOptionId() {
			return _optionId;
		}

		public void setAnswer(String answer) {
			_answer = answer;
		}

		public String getAnswer() {
			return _answer;
		}
	};
	/**
	 * Created empty in the constructor, unlike results, so it can be iterated without a null check
	 * unless setCorrectAnswers is passed null.
	 */
	private ArrayList<CorrectAnswer> _correctAnswers;
	
	// constructor
	public AbstractPoll() {
		super();
		// MIN_VALUE marks an id that was never set, so it can be told apart from the 0 an int
		// field would otherwise hold.
		_id = Integer.MIN_VALUE;
		_correctAnswers = new ArrayList<CorrectAnswer>();
	}
	
	// setters
	public void setId(int id) {
		_id = id;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public void setBody(String body) {
		_body = body;
	}
	
	public void setStatus(Status status) {
		_status = status;
	}
	
	public void setImage(Image image) {
		_image = image;
	}
	
	/**
	 * The height is stored on its own and is not worked out from the image.
	 */
	public void setImageHeight(int height) {
		_imageHeight = height;
	}
	
	public void setType(Type type) {
		_type = type;
	}
	
	public void setResponseType(String responseType) {
		_responseType = responseType;
	}
	
	public void setShowResult(ShowResult showResult) {
		_showResult = showResult;
	}

	public void setCreatedAt(Date createdAt) {
		_createdAt = createdAt;
	}
	
	public void setStartAt(Date startAt) {
		_startAt = startAt;
	}
	
	public void setEndAt(Date endAt) {
		_endAt = endAt;
	}

	public void setVoteURL(String voteURL) {
		_voteURL = voteURL;
	}
	
	public void setResults(ArrayList<T> results) {
		_results = results;
	}

	public void addResult(T result) {
		// Throws NullPointerException if no list was set; because setResults keeps the caller's
		// list, this also adds to that list.
		_results.add(result);
	}

	public void setSortIndex(String sortIndex) {
		_sortIndex = sortIndex;
	}

	public void setQuestionIndex(int questionIndex) {
		_questionIndex = questionIndex;
	}

	public void setYourAnswerText(String text) {
		_yourAnswerText = text;
	}

	public void setYourAnswerCorrectText(String text) {
		_yourAnswerCorrectText = text;
	}

	public void setYourAnswerWrongText(String text) {
		_yourAnswerWrongText = text;
	}

	public void setOthersAnswerText(String text) {
		_othersAnswerText = text;
	}

	public void setOthersAnswerClosedText(String text) {
		_othersAnswerClosedText = text;
	}

	/**
	 * Replaces the list made in the constructor; passing null makes getCorrectAnswers return null.
	 */
	public void setCorrectAnswers(ArrayList<CorrectAnswer> answers) {
		_correctAnswers = answers;
	}
	
	public void setAnonymous(boolean isAnonymous){
		_anonymous = isAnonymous;
	}
	
	// getters
	public int getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getBody() {
		return _body;
	}
	
	public Status getStatus() {
		return _status;
	}
	
	public Image getImage() {
		return _image;
	}
	
	public int getImageHeight() {
		return _imageHeight;
	}
	
	public Type getType() {
		return _type;
	}
	
	public String getResponseType() {
		return _responseType;
	}
	
	public ShowResult getShowResult() {
		return _showResult;
	}
	
	public Date getCreatedAt() {
		return _createdAt;
	}
	
	public Date getStartAt() {
		return _startAt;
	}
	
	public Date getEndAt() {
		return _endAt;
	}

	public String getVoteURL() {
		return _voteURL;
	}
	
	public ArrayList<T> getResults() {
		return _results;
	}

	public String getSortIndex() {
		return _sortIndex;
	}

	public int getQuestionIndex() {
		return _questionIndex;
	}

	public String getYourAnswerText() {
		return _yourAnswerText;
	}

	public String getYourAnswerCorrectText() {
		return _yourAnswerCorrectText;
	}

	public String getYourAnswerWrongText() {
		return _yourAnswerWrongText;
	}

	public String getOthersAnswerText() {
		return _othersAnswerText;
	}

	public String getOthersAnswerClosedText() {
		return _othersAnswerClosedText;
	}

	public ArrayList<CorrectAnswer> getCorrectAnswers() {
		return _correctAnswers;
	}
	
	public boolean isAnonymous(){
		return _anonymous;
	}
	


}
