/*
 * Converts org.json objects into the app's model entities: users, quizzes, polls, images, videos,
 * gallery items, tweets, posts, and grid layers with their widgets. Most readers take (json,
 * fieldName, defaultValue); they return defaultValue when json is null, when the field is JSON
 * null, or when a JSONException is thrown, and a null fieldName means json itself is the object.
 * Composite readers call simpler ones, for example getQuiz to getPollArray to getPoll to
 * entityForPollJSON to the parse*Results methods and getImage. The shared static date formatters
 * are guarded by the class lock. getLayer and getWidget instead pass JSONException to the caller.
 */
package nl.raltalin.plus.api;

import android.util.Log;
import android.util.SparseArray;

import com.egeniq.utils.api.APIUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.FacebookSearch;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.data.model.entity.GridPosition;
import nl.raltalin.plus.data.model.entity.GridSize;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Layer;
import nl.raltalin.plus.data.model.entity.NewsCarouselItem;
import nl.raltalin.plus.data.model.entity.Preview;
import nl.raltalin.plus.data.model.entity.Quiz;
import nl.raltalin.plus.data.model.entity.TwitterSearch;
import nl.raltalin.plus.data.model.entity.User;
import nl.raltalin.plus.data.model.entity.Video;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;
import nl.raltalin.plus.data.model.entity.poll.HotOrNotPoll;
import nl.raltalin.plus.data.model.entity.poll.MultiOptionPoll;
import nl.raltalin.plus.data.model.entity.poll.OpenPoll;
import nl.raltalin.plus.data.model.entity.poll.RatingPoll;
import nl.raltalin.plus.data.model.entity.poll.SliderPoll;
import nl.raltalin.plus.data.model.entity.poll.VotePoll;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBSAPIUtils extends APIUtils {
    /**
     * Formats are tried in array order. Index 0 matches text with a comma after the weekday and
     * the year before the time. Index 1 matches text with the year last, after the offset.
     * SimpleDateFormat keeps parse state in the instance, so these shared instances are only used
     * inside synchronized methods.
     */
    private static final SimpleDateFormat[] _twitterDateFormatters = new SimpleDateFormat[]{new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH), new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH)};
    /**
     * The pattern has no zone field, so the parsed text is read as UTC by the static block below.
     * DateFormat.parse(String) does not need to consume the whole string, so a trailing offset
     * after the seconds is ignored rather than applied.
     */
    private static final SimpleDateFormat _facebookDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    static {
        // For patterns with Z the offset in the text sets the instant. The zone set here only
        // matters when formatting, or when the text has no zone.
        _twitterDateFormatters[0].setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the second Twitter formatter is lenient, so out-of-range fields are rolled over
        // there instead of rejected.
        _twitterDateFormatters[1].setLenient(true);
        _twitterDateFormatters[1].setTimeZone(TimeZone.getTimeZone("UTC"));
        _facebookDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Because the method is static synchronized, it shares the class lock with getFacebookDate. No
     * two threads touch the static formatters at the same time. The first formatter that parses
     * wins. If every formatter throws ParseException, the loop ends and defaultValue is returned.
     * A text with the year at the end fails the first pattern, is logged, and then parses with the
     * second.
     */
    public static synchronized Date getTwitterDate(JSONObject json, String fieldName, Date defaultValue) {
        if (!json.isNull(fieldName)) {
            for (SimpleDateFormat sdf : _twitterDateFormatters) {
                try {
                    return sdf.parse(json.getString(fieldName));
                } catch (JSONException e) {
                    return defaultValue;
                } catch (ParseException e) {
                    Log.d("TAG", e.getMessage());
                }
            }
        }
        return defaultValue;
    }

    /**
     * Synchronized for the same reason as getTwitterDate: _facebookDateFormatter is one shared
     * instance. Both a missing field and unparseable text give defaultValue, and nothing is
     * logged.
     */
    public static synchronized Date getFacebookDate(JSONObject json, String fieldName, Date defaultValue) {
        try {
            if (!json.isNull(fieldName)) {
                return _facebookDateFormatter.parse(json.getString(fieldName));
            }
        } catch (JSONException | ParseException e) {
        }
        return defaultValue;
    }

    /**
     * A null fieldName means json itself is the image object. Format order follows the JSON array,
     * and a missing name, width or height falls back to "" or 0.
     */
    public static Image getImage(JSONObject json, String fieldName, Image defaultValue) {
        JSONObject imageJSON;
        try {
            // When fieldName is null, the isNull check is skipped because no field lookup is
            // needed.
            if (json != null && (fieldName == null || !json.isNull(fieldName))) {
                if (fieldName == null) {
                    imageJSON = json;
                } else {
                    imageJSON = json.getJSONObject(fieldName);
                }
                Image image = new Image();
                image.setURL(getString(imageJSON, "url", ""));
                // getJSONArray throws when "formats" is absent or is not an array. The catch below
                // then turns that into defaultValue, so an image with a URL but no formats array
                // is not returned.
                JSONArray formatsJSON = imageJSON.getJSONArray("formats");
                // The array length equals the JSON array length, and each slot is filled in order.
                // Formats keep the server's order and indexes.
                Image.Format[] formats = new Image.Format[formatsJSON.length()];
                for (int i = 0; i < formatsJSON.length(); i++) {
                    JSONObject formatJSON = formatsJSON.getJSONObject(i);
                    Image.Format format = new Image.Format(getString(formatJSON, "name", ""), getInt(formatJSON, "width", 0), getInt(formatJSON, "height", 0));

                    formats[i] = format;
                }
                image.setFormats(formats);
                return image;
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * A null fieldName means json itself is the quiz JSON. Any JSONException returns
     * defaultValue instead of a partly filled quiz.
     */
    public static Quiz getQuiz(JSONObject json, String fieldName, Quiz defaultValue) {
        try {
            JSONObject quizJSON;
            if (json == null || (fieldName != null && json.isNull(fieldName))) {
                return defaultValue;
            }
            if (fieldName == null) {
                quizJSON = json;
            } else {
                quizJSON = json.getJSONObject(fieldName);
            }
            Quiz quiz = new Quiz();
            quiz.setId(getInt(quizJSON, "id", 0));
            quiz.setName(getString(quizJSON, "name", null));
            quiz.setHasExtraCondition(getBoolean(quizJSON, "extraCondition", false));
            quiz.setExtraConditionRequired(getBoolean(quizJSON, "extraConditionRequired", false));
            quiz.setExtraConditionText(getString(quizJSON, "extraConditionText", ""));
            // The nested list readers catch their own JSONExceptions and return the null given
            // here. A bad questions array leaves questions null instead of making the whole quiz
            // fall back to defaultValue.
            quiz.setRequiredFields(getStringArray(quizJSON, "requiredFields", null));
            quiz.setQuestionCount(getInt(quizJSON, "questionCount", 0));
            // Each question goes through getPoll. A question of unknown type becomes a null
            // element in this list, not a skipped one.
            quiz.setQuestions(getPollArray(quizJSON, "questions", null));
            quiz.setSubmitURL(getString(quizJSON, "submitURL", ""));
            quiz.setConditions(getString(quizJSON, "conditions", ""));
            quiz.setStartAt(getDate(quizJSON, "startAt", null));
            quiz.setCreatedAt(getDate(quizJSON, "createdAt", null));
            quiz.setEndAt(getDate(quizJSON, "endAt", null));
            quiz.setGuided(getBoolean(quizJSON, "guided", false));
            quiz.setStatus(getString(quizJSON, "status", ""));
            // currentPoll is parsed independently of the questions list, so it is a separate
            // object even when it describes the same question.
            quiz.setCurrentPoll(getPoll(quizJSON, "currentPoll", null));
            quiz.setInstructionConditionText(getString(quizJSON, "instructionConditionText", ""));
            return quiz;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Reads an object whose keys are question numbers. Each value is an array whose first element
     * holds "optionId". For example {"3":[{"optionId":12}]} yields a map with key 3 and value 12.
     * The value keeps whatever JSON type optionId has, which is why the map holds Object. Only
     * element 0 of each array is read.
     */
    public static SparseArray<Object> getQuizCorrectAnswers(JSONObject json, String fieldName, SparseArray<Object> defaultValue) {
        try {
            JSONObject answersJSON;
            if (json == null || (fieldName != null && json.isNull(fieldName))) {


                return defaultValue;
            } else {

                if (fieldName == null) {
                    answersJSON = json;

                } else {
                    answersJSON = json.getJSONObject(fieldName);

                }
            }

            SparseArray<Object> results = new SparseArray<>();
            Iterator iter = answersJSON.keys();
            while (iter.hasNext()) {
                // Keys must be decimal integer strings. Integer.valueOf throws
                // NumberFormatException for others, and only JSONException is caught below.
                int key = Integer.valueOf((String) iter.next());
                // The int key is turned back into a string for the lookup. The key is therefore
                // found again only if it is already in canonical form: "03" parses to 3, but the
                // lookup then asks for "3".
                JSONObject valueJSON = (JSONObject) answersJSON.getJSONArray(String.valueOf(key)).get(0);
                Object value = valueJSON.get("optionId");
                results.put(key,value);
            }
            return results;
        } catch (JSONException e) {
            // Unlike the other readers, this one prints the stack trace before falling back to
            // defaultValue.
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * A null fieldName means json itself is the user JSON. The id goes into guid.
     */
    public static User getUser(JSONObject json, String fieldName, User defaultValue) {
        try {
            JSONObject userJSON;
            if (json == null || (fieldName != null && json.isNull(fieldName))) {
                return defaultValue;
            }
            if (fieldName == null) {
                userJSON = json;
            } else {
                userJSON = json.getJSONObject(fieldName);
            }
            User user = new User();
            // The server's "id" is stored through setGuid, and the raw object text is kept via
            // setJSON so fields without a setter stay reachable.
            user.setGuid(getInt(userJSON, "id", 0));
            user.setToken(getString(userJSON, "token", ""));
            user.setDisplayName(getString(userJSON, "displayName", ""));
            user.setFirstName(getString(userJSON, "firstName", ""));
            user.setMiddleName(getString(userJSON, "middleName", ""));
            user.setLastName(getString(userJSON, "lastName", ""));
            user.setBirthDate(getString(userJSON, "birthday", ""));
            user.setGender(getString(userJSON, "gender", ""));
            user.setStreetName(getString(userJSON, "street", ""));
            user.setHouseNumber(getString(userJSON, "houseNumber", ""));
            user.setHouseNumberExtra(getString(userJSON, "houseNumberExtra", ""));
            user.setPostalCode(getString(userJSON, "postalCode", ""));
            user.setCity(getString(userJSON, "city", ""));
            user.setEmail(getString(userJSON, "email", ""));
            user.setTelephone(getString(userJSON, "telephone", ""));
            user.setJSON(userJSON.toString());
            return user;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static GalleryItem getGalleryItem(JSONObject json, String fieldName, GalleryItem defaultValue) {
        try {
            JSONObject itemJSON;
            if (json == null || (fieldName != null && json.isNull(fieldName))) {
                return defaultValue;
            }
            if (fieldName == null) {
                itemJSON = json;
            } else {
                itemJSON = json.getJSONObject(fieldName);
            }
            GalleryItem item = new GalleryItem();
            item.setImage(getImage(itemJSON, "image", null));
            item.setTitle(getString(itemJSON, "title", ""));
            item.setSubtitle(getString(itemJSON, "subtitle", ""));
            return item;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * fieldName must name an array field, because there is no null-fieldName mode here. Each
     * element is read with getGalleryItem(element, null, null). If an element is not a JSON
     * object, getJSONObject throws, and the whole array falls back to defaultValue rather than to
     * a partial array.
     */
    public static GalleryItem[] getGalleryItems(JSONObject json, String fieldName, GalleryItem[] defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONArray itemsJSON = json.getJSONArray(fieldName);
            GalleryItem[] items = new GalleryItem[itemsJSON.length()];
            for (int i = 0; i < itemsJSON.length(); i++) {
                items[i] = getGalleryItem(itemsJSON.getJSONObject(i), null, null);
            }
            return items;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Elements are read as whole poll objects through getPoll. The list can hold nulls for unknown
     * poll types, and its length always equals the JSON array length. A non-object element makes
     * the whole method return defaultValue.
     */
    public static ArrayList<AbstractPoll<?>> getPollArray(JSONObject json, String fieldName, ArrayList<AbstractPoll<?>> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONArray pollsJSON = json.getJSONArray(fieldName);
            ArrayList<AbstractPoll<?>> polls = new ArrayList<>();
            for (int i = 0; i < pollsJSON.length(); i++) {
                polls.add(getPoll(pollsJSON.getJSONObject(i), null, null));
            }
            return polls;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Reads an array of {optionId, answer} objects in order. The optionId fallback is
     * Integer.MIN_VALUE, not 0, so a missing id is never mistaken for an option with id 0.
     */
    public static ArrayList<AbstractPoll.CorrectAnswer> getCorrectAnswers(JSONObject json, String fieldName, ArrayList<AbstractPoll.CorrectAnswer> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONArray answersJSON = json.getJSONArray(fieldName);
            ArrayList<AbstractPoll.CorrectAnswer> answers = new ArrayList<>();
            for (int i = 0; i < answersJSON.length(); i++) {
                JSONObject answerJSON = answersJSON.getJSONObject(i);
                AbstractPoll.CorrectAnswer answer = new AbstractPoll.CorrectAnswer();
                answer.setOptionId(getInt(answerJSON, "optionId", Integer.MIN_VALUE));
                answer.setAnswer(getString(answerJSON, "answer", ""));

                answers.add(answer);
            }
            return answers;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Each element is read for its "date" and "text". The object is fetched once per field; both
     * come from the same element i.
     */
    public static ArrayList<NewsCarouselItem> getNewsCarouselItems(JSONObject json, String fieldName, ArrayList<NewsCarouselItem> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            ArrayList<NewsCarouselItem> items = new ArrayList<NewsCarouselItem>();
            JSONArray itemsJSON = json.getJSONArray(fieldName);
            for (int i = 0; i < itemsJSON.length(); i++) {
                NewsCarouselItem item = new NewsCarouselItem();
                item.setDate(getDate(itemsJSON.getJSONObject(i), "date", null));
                item.setText(getString(itemsJSON.getJSONObject(i), "text", null));
                items.add(item);
            }
            return items;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * There is no fieldName, because json is itself the preview object. There is no try block
     * either: getVideo and getImage catch their own errors and return null, so a bad video or
     * background leaves that property null. Note that "body" maps to text and "startAt" maps to
     * date.
     */
    public static Preview getPreviewItem(JSONObject json, Preview defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        Preview preview = new Preview();
        preview.setText(getString(json, "body", null));
        preview.setDate(getDate(json, "startAt", null));
        preview.setTitle(getString(json, "title", null));
        preview.setVideo(getVideo(json, "video", null));
        preview.setImage(getImage(json, "background", null));
        return preview;
    }

    public static Video getVideo(JSONObject json, String fieldName, Video defaultValue) {
        try {
            JSONObject videoJSON;
            if (json == null || (fieldName != null && json.isNull(fieldName))) {
                return defaultValue;
            }
            if (fieldName == null) {
                videoJSON = json;
            } else {
                videoJSON = json.getJSONObject(fieldName);
            }
            Video video = new Video();
            video.setThumb(getImage(videoJSON, "thumb", null));
            video.setTitle(getString(videoJSON, "title", null));
            video.setBanner(getString(videoJSON, "banner", null));
            // videoId is read as a long with 0L as fallback.
            video.setVideoId(getLong(videoJSON, "videoId", 0L));
            return video;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Returns whatever entityForPollJSON gives. That value is null for an unknown type or a
     * malformed options array, even when the caller passed a non-null defaultValue. defaultValue
     * is only used for a null json, a null field, or a non-object field.
     */
    public static AbstractPoll<?> getPoll(JSONObject json, String fieldName, AbstractPoll<?> defaultValue) {
        try {
            if (json == null || (fieldName != null && json.isNull(fieldName))) {
                return defaultValue;
            }
            JSONObject pollJSON;
            if (fieldName == null) {
                pollJSON = json;
            } else {
                pollJSON = json.getJSONObject(fieldName);
            }
            return entityForPollJSON(pollJSON);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * The tweets array is read from a field of json. getTimelineTweets below applies the same
     * per-tweet mapping to a bare array, so a change to one mapping should be made in both.
     */
    public static ArrayList<TwitterSearch.Tweet> getTweets(JSONObject json, String fieldName, ArrayList<TwitterSearch.Tweet> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            ArrayList<TwitterSearch.Tweet> tweets = new ArrayList<>();
            JSONArray tweetsJSON = json.getJSONArray(fieldName);
            for (int i = 0; i < tweetsJSON.length(); i++) {
                TwitterSearch.Tweet tweet = new TwitterSearch.Tweet();
                tweet.setText(getString(tweetsJSON.getJSONObject(i), "text", ""));
                // Dates go through getTwitterDate, so either accepted format works. Unparseable
                // text leaves the date null.
                tweet.setDate(getTwitterDate(tweetsJSON.getJSONObject(i), "created_at", null));
                tweet.setTweetId(getLong(tweetsJSON.getJSONObject(i), "id", 0L));
                // The user object is optional. Without it, the avatar URL and username setters are
                // never called.
                JSONObject user = getObject(tweetsJSON.getJSONObject(i), "user", null);
                if (user != null) {
                    tweet.setAvatarURL(getString(user, "profile_image_url", ""));
                    tweet.setUsername(getString(user, "screen_name", ""));
                }
                tweets.add(tweet);
            }
            return tweets;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Takes the top-level JSON array itself instead of a field of an object. A null array gives
     * defaultValue, and a non-object element makes the whole list fall back to defaultValue.
     */
    public static ArrayList<TwitterSearch.Tweet> getTimelineTweets(JSONArray tweetsJSON, ArrayList<TwitterSearch.Tweet> defaultValue) {
        try {
            if (tweetsJSON == null) {
                return defaultValue;
            }

            ArrayList<TwitterSearch.Tweet> tweets = new ArrayList<>();
            for (int i = 0; i < tweetsJSON.length(); i++) {
                TwitterSearch.Tweet tweet = new TwitterSearch.Tweet();
                tweet.setText(getString(tweetsJSON.getJSONObject(i), "text", ""));
                tweet.setDate(getTwitterDate(tweetsJSON.getJSONObject(i), "created_at", null));
                tweet.setTweetId(getLong(tweetsJSON.getJSONObject(i), "id", 0L));
                JSONObject user = getObject(tweetsJSON.getJSONObject(i), "user", null);
                if (user != null) {
                    tweet.setAvatarURL(getString(user, "profile_image_url", ""));
                    tweet.setUsername(getString(user, "screen_name", ""));
                }
                tweets.add(tweet);
            }
            return tweets;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Posts without usable text are dropped, so the result can be shorter than the input. For
     * example, three posts where one has neither "message" nor "description" give a list of two.
     */
    public static ArrayList<FacebookSearch.Post> getFacebookPosts(JSONObject json, String fieldName, ArrayList<FacebookSearch.Post> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            ArrayList<FacebookSearch.Post> posts = new ArrayList<>();
            JSONArray postsJSON = json.getJSONArray(fieldName);
            for (int i = 0; i < postsJSON.length(); i++) {
                FacebookSearch.Post post = new FacebookSearch.Post();
                String text = getString(postsJSON.getJSONObject(i), "message", "");
                // "description" is only consulted when "message" yields the empty fallback.
                if (text.equals("")) {
                    text = getString(postsJSON.getJSONObject(i), "description", "");
                }
                if (!text.equals("")) {
                    post.setText(text);
                    JSONObject from = getObject(postsJSON.getJSONObject(i), "from", null);
                    if (from != null) {
                        String username = getString(from, "name", "");
                        post.setUsername(username);
                    }
                    // created_time is parsed with the shared UTC Facebook formatter. Failure gives
                    // a null date, but the post is still kept.
                    post.setDate(getFacebookDate(postsJSON.getJSONObject(i), "created_time", null));
                    posts.add(post);
                }
            }
            return posts;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Each result is an {id, votes} pair read in array order. The MultiOption and HotOrNot readers
     * below do the same for their own Result types.
     */
    public static ArrayList<VotePoll.Result> parseVotePollResults(JSONObject json, String fieldName, ArrayList<VotePoll.Result> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONArray resultsJSON = json.getJSONArray(fieldName);
            ArrayList<VotePoll.Result> results = new ArrayList<>();
            for (int i = 0; i < resultsJSON.length(); i++) {
                VotePoll.Result result = new VotePoll.Result();
                result.setId(getInt(resultsJSON.getJSONObject(i), "id", 0));
                result.setVotes(getInt(resultsJSON.getJSONObject(i), "votes", 0));
                results.add(result);
            }
            return results;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<MultiOptionPoll.Result> parseMultiOptionPollResults(JSONObject json, String fieldName, ArrayList<MultiOptionPoll.Result> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONArray resultsJSON = json.getJSONArray(fieldName);
            ArrayList<MultiOptionPoll.Result> results = new ArrayList<>();
            for (int i = 0; i < resultsJSON.length(); i++) {
                MultiOptionPoll.Result result = new MultiOptionPoll.Result();
                result.setId(getInt(resultsJSON.getJSONObject(i), "id", 0));
                result.setVotes(getInt(resultsJSON.getJSONObject(i), "votes", 0));
                results.add(result);
            }
            return results;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<HotOrNotPoll.Result> parseHotOrNotPollResults(JSONObject json, String fieldName, ArrayList<HotOrNotPoll.Result> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONArray resultsJSON = json.getJSONArray(fieldName);
            ArrayList<HotOrNotPoll.Result> results = new ArrayList<>();
            for (int i = 0; i < resultsJSON.length(); i++) {
                HotOrNotPoll.Result result = new HotOrNotPoll.Result();
                result.setId(getInt(resultsJSON.getJSONObject(i), "id", 0));
                result.setVotes(getInt(resultsJSON.getJSONObject(i), "votes", 0));
                results.add(result);
            }
            return results;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Unlike the id-based readers, rating results carry "average" and "votes". Here the average is
     * read with getInt, while the slider reader uses getFloat.
     */
    public static ArrayList<RatingPoll.Result> parseRatingPollResults(JSONObject json, String fieldName, ArrayList<RatingPoll.Result> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONArray resultsJSON = json.getJSONArray(fieldName);
            ArrayList<RatingPoll.Result> results = new ArrayList<>();
            for (int i = 0; i < resultsJSON.length(); i++) {
                RatingPoll.Result result = new RatingPoll.Result();
                result.setAverage(getInt(resultsJSON.getJSONObject(i), "average", 0));
                result.setVotes(getInt(resultsJSON.getJSONObject(i), "votes", 0));
                results.add(result);
            }
            return results;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Slider results are a single JSON object, not an array, and are wrapped in a one-element
     * list. For example {"results":{"average":6.5,"votes":4}} yields a list with one Result of
     * average 6.5 and votes 4. A non-object "results" field makes the method return defaultValue.
     */
    public static ArrayList<SliderPoll.Result> parseSliderPollResults(JSONObject json, String fieldName, ArrayList<SliderPoll.Result> defaultValue) {
        try {
            if (json == null || json.isNull(fieldName)) {
                return defaultValue;
            }
            JSONObject resultJSON = json.getJSONObject(fieldName);
            ArrayList<SliderPoll.Result> results = new ArrayList<>();
            SliderPoll.Result result = new SliderPoll.Result();
            result.setAverage(getFloat(resultJSON, "average", 0f));
            result.setVotes(getInt(resultJSON, "votes", 0));
            results.add(result);
            return results;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Builds the concrete poll subclass from the "type" string, then fills the fields common to
     * all polls. It returns null for a type other than hotornot, multioption, open, rating, slider
     * or vote, and for any JSONException, such as a missing "options" array on the option-based
     * types. Callers must therefore expect null.
     */
    private static AbstractPoll<?> entityForPollJSON(JSONObject entityJSON) {
        AbstractPoll<?> entity;

        try {
            String type = getString(entityJSON, "type", "unknown");
            if (type.equals("hotornot")) {
                HotOrNotPoll poll = new HotOrNotPoll();
                poll.setType(AbstractPoll.Type.HOTORNOT);
                // getJSONArray throws if "options" is absent, so a hotornot poll without options
                // becomes null rather than an empty poll. Only hotornot options carry an image.
                JSONArray optionsJSON = entityJSON.getJSONArray("options");
                for (int i = 0; i < optionsJSON.length(); i++) {
                    JSONObject optionJSON = optionsJSON.getJSONObject(i);
                    HotOrNotPoll.Option option = new HotOrNotPoll.Option();
                    option.setId(getInt(optionJSON, "id", 0));
                    option.setIsDefault(getBoolean(optionJSON, "isDefault", false));
                    option.setName(getString(optionJSON, "name", ""));
                    option.setImage(getImage(optionJSON, "image", null));
                    poll.addOption(option);
                }
                // The result readers get an empty list as their default. A poll without a results
                // field ends up with an empty list, not null.
                poll.setResults(parseHotOrNotPollResults(entityJSON, "results", new ArrayList<HotOrNotPoll.Result>()));
                entity = poll;
            } else if (type.equals("multioption")) {
                MultiOptionPoll poll = new MultiOptionPoll();
                poll.setType(AbstractPoll.Type.MULTIOPTION);
                JSONArray optionsJSON = entityJSON.getJSONArray("options");
                for (int i = 0; i < optionsJSON.length(); i++) {
                    JSONObject optionJSON = optionsJSON.getJSONObject(i);
                    MultiOptionPoll.Option option = new MultiOptionPoll.Option();
                    option.setId(getInt(optionJSON, "id", 0));
                    option.setIsDefault(getBoolean(optionJSON, "isDefault", false));
                    option.setName(getString(optionJSON, "name", ""));

                    poll.addOption(option);
                }
                poll.setResults(parseMultiOptionPollResults(entityJSON, "results", new ArrayList<MultiOptionPoll.Result>()));
                entity = poll;
            } else if (type.equals("open")) {
                OpenPoll poll = new OpenPoll();
                poll.setType(AbstractPoll.Type.OPEN);
                // Open polls have no options or results, and only the common fields below are set
                // on them.
                entity = poll;
            } else if (type.equals("rating")) {
                RatingPoll poll = new RatingPoll();
                poll.setType(AbstractPoll.Type.RATING);
                poll.setResults(parseRatingPollResults(entityJSON, "results", new ArrayList<RatingPoll.Result>()));
                entity = poll;
            } else if (type.equals("slider")) {
                SliderPoll poll = new SliderPoll();
                poll.setType(AbstractPoll.Type.SLIDER);
                poll.setRangeStart(getInt(entityJSON, "rangeStart", 0));
                poll.setRangeEnd(getInt(entityJSON, "rangeEnd", 0));
                // The step defaults to 1 while the range bounds default to 0. A slider without
                // range fields therefore has start 0, end 0 and increment 1.
                poll.setRangeIncrement(getFloat(entityJSON, "rangeIncrement", 1f));
                poll.setResults(parseSliderPollResults(entityJSON, "results", new ArrayList<SliderPoll.Result>()));
                entity = poll;
            } else if (type.equals("vote")) {
                VotePoll poll = new VotePoll();
                poll.setType(AbstractPoll.Type.VOTE);
                JSONArray optionsJSON = entityJSON.getJSONArray("options");
                for (int i = 0; i < optionsJSON.length(); i++) {
                    JSONObject optionJSON = optionsJSON.getJSONObject(i);
                    VotePoll.Option option = new VotePoll.Option();
                    option.setId(getInt(optionJSON, "id", 0));
                    option.setIsDefault(getBoolean(optionJSON, "isDefault", false));
                    option.setName(getString(optionJSON, "name", ""));
                    poll.addOption(option);
                }

                poll.setResults(parseVotePollResults(entityJSON, "results", new ArrayList<VotePoll.Result>()));
                entity = poll;
            } else {
                return null;
            }
            // Integer.MIN_VALUE as the fallback id keeps a poll without "id" apart from one whose
            // id is 0.
            entity.setId(getInt(entityJSON, "id", Integer.MIN_VALUE));
            entity.setName(getString(entityJSON, "name", ""));
            entity.setBody(getString(entityJSON, "body", ""));
            entity.setImage(getImage(entityJSON, "image", null));
            entity.setImageHeight(getInt(entityJSON, "imageHeight", 0));
            entity.setResponseType(getString(entityJSON, "responseType", ""));
            entity.setCreatedAt(getDate(entityJSON, "createdAt", null));
            entity.setStartAt(getDate(entityJSON, "startAt", null));
            entity.setEndAt(getDate(entityJSON, "endAt", null));
            entity.setVoteURL(getString(entityJSON, "voteURL", ""));
            entity.setQuestionIndex(getInt(entityJSON, "questionIndex", 0));
            // sortIndex is kept as a string, with "0" as its fallback.
            entity.setSortIndex(getString(entityJSON, "sortIndex", "0"));
            entity.setYourAnswerText(getString(entityJSON, "yourAnswerText", ""));
            entity.setYourAnswerCorrectText(getString(entityJSON, "yourAnswerCorrectText", ""));
            entity.setYourAnswerWrongText(getString(entityJSON, "yourAnswerWrongText", ""));
            entity.setOthersAnswerText(getString(entityJSON, "othersAnswerText", ""));
            entity.setOthersAnswerClosedText(getString(entityJSON, "othersAnswerClosedText", ""));
            // The entity's own current correct answers serve as the fallback, so a missing field
            // leaves whatever the new poll object started with.
            entity.setCorrectAnswers(getCorrectAnswers(entityJSON, "correctAnswers", entity.getCorrectAnswers()));
            entity.setAnonymous(getBoolean(entityJSON, "anonymous", false));
            String status = getString(entityJSON, "status", "");
            // Status values other than open, closed and revealed, including an absent one, leave
            // the status setter uncalled. The poll keeps its initial status.
            if (status.equals("open")) {
                entity.setStatus(AbstractPoll.Status.OPEN);
            } else if (status.equals("closed")) {
                entity.setStatus(AbstractPoll.Status.CLOSED);
            } else if (status.equals("revealed")) {
                entity.setStatus(AbstractPoll.Status.REVEALED);
            }
            String showResults = getString(entityJSON, "showResults", "");
            // As with status, an unrecognised or missing showResults leaves the setter uncalled.
            if (showResults.equals("yes")) {
                entity.setShowResult(AbstractPoll.ShowResult.YES);
            } else if (showResults.equals("no")) {
                entity.setShowResult(AbstractPoll.ShowResult.NO);
            } else if (showResults.equals("postvote")) {
                entity.setShowResult(AbstractPoll.ShowResult.POSTVOTE);
            } else if (showResults.equals("compare")) {
                entity.setShowResult(AbstractPoll.ShowResult.COMPARE);
            }
            return entity;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Unlike the readers above, getLayer does not catch JSONException. A malformed widget array or
     * any widget failing in getWidget aborts the whole layer and propagates to the caller.
     */
    public static Layer getLayer(JSONObject layerJSON) throws JSONException {
        Layer layer = new Layer();
        layer.setGuid(getInt(layerJSON, "id", 0));
        layer.setType(getString(layerJSON, "type", ""));
        layer.setName(getString(layerJSON, "name", ""));
        // Column and row default to 0, and both spans default to 1, so an item without placement
        // fields occupies one cell at the origin.
        layer.setPosition(new GridPosition(getInt(layerJSON, "column", 0), getInt(layerJSON, "row", 0), getInt(layerJSON, "columnSpan", 1), getInt(layerJSON, "rowSpan", 1)));
        layer.setZIndex(getInt(layerJSON, "zIndex", 0));
        layer.setSize(new GridSize(getInt(layerJSON, "columns", 0), getInt(layerJSON, "rows", 0)));
        // When "widgets" is absent or JSON null, setWidgets is never called, and the layer keeps
        // its initial widgets value.
        if (!layerJSON.isNull("widgets")) {
            JSONArray widgetsJSON = layerJSON.getJSONArray("widgets");
            Widget[] widgets = new Widget[widgetsJSON.length()];
            for (int i = 0; i < widgetsJSON.length(); i++) {
                widgets[i] = getWidget(widgetsJSON.getJSONObject(i));
            }
            layer.setWidgets(widgets);
        }
        return layer;
    }

    public static Widget getWidget(JSONObject widgetJSON) throws JSONException {
        Widget widget = new Widget();
        widget.setGuid(getInt(widgetJSON, "id", 0));
        widget.setType(getString(widgetJSON, "type", ""));
        // get throws JSONException when "params" is absent. The value is stored as the raw JSON
        // value, whatever its type.
        widget.setParams(widgetJSON.get("params"));
        widget.setPosition(new GridPosition(getInt(widgetJSON, "column", 0), getInt(widgetJSON, "row", 0), getInt(widgetJSON, "columnSpan", 1), getInt(widgetJSON, "rowSpan", 1)));
        widget.setHtml(getString(widgetJSON, "html", ""));
        // A widget without conditions gets an empty array, not null, so callers can iterate it
        // directly.
        if (!widgetJSON.isNull("conditions")) {
            JSONArray conditionsJSON = widgetJSON.getJSONArray("conditions");
            ArrayList<Widget.Condition> conditions = new ArrayList<>();
            for (int i = 0; i < conditionsJSON.length(); i++) {
                JSONObject conditionJSON = conditionsJSON.getJSONObject(i);
                String platform = getString(conditionJSON, "platform", "");
                // Only conditions for this app's platform variant apply
                if (platform.equals("android-" + ServiceContainer.getInstance().getConfig().getPlatform().name().toLowerCase())) {
                    // The JSON "type" becomes the condition's operator and "version" its value, in
                    // that constructor order.
                    String op = getString(conditionJSON, "type", "");
                    String value = getString(conditionJSON, "version", "");
                    conditions.add(new Widget.Condition(op, value));
                }
            }
            widget.setConditions(conditions.toArray(new Widget.Condition[0]));
        } else {
            widget.setConditions(new Widget.Condition[0]);
        }
        // The full widget text is stored, so fields without setters stay reachable after parsing.
        widget.setJSON(widgetJSON.toString());
        return widget;
    }
}
