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
     * Locale.ENGLISH makes day and month names parse the same on every device locale. The second
     * pattern matches strings like "Wed Aug 27 13:08:45 +0000 2008".
     */
    private static final SimpleDateFormat[] _twitterDateFormatters = new SimpleDateFormat[]{new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH), new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH)};
    private static final SimpleDateFormat _facebookDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    static {
        _twitterDateFormatters[0].setTimeZone(TimeZone.getTimeZone("UTC"));
        // Lenient parsing rolls out-of-range fields over instead of failing, so day 32 becomes the
        // first of the next month.
        _twitterDateFormatters[1].setLenient(true);
        _twitterDateFormatters[1].setTimeZone(TimeZone.getTimeZone("UTC"));
        // The Facebook pattern has no zone field, so this UTC setting decides the instant:
        // "2015-03-01T12:00:00" is read as 12:00 UTC.
        _facebookDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static synchronized Date getTwitterDate(JSONObject json, String fieldName, Date defaultValue) {
        if (!json.isNull(fieldName)) {
            // Formatters are tried in array order and the first successful parse wins. A
            // ParseException moves on to the next pattern; if none match, defaultValue is returned
            // after the loop.
            for (SimpleDateFormat sdf : _twitterDateFormatters) {
                try {
                    return sdf.parse(json.getString(fieldName));
                } catch (JSONException e) {
                    // A failed field read ends the method at once instead of trying the next
                    // pattern, since every pattern would read the same field.
                    return defaultValue;
                } catch (ParseException e) {
                    // A failed parse is only logged at debug level; the loop then tries the next
                    // pattern.
                    Log.d("TAG", e.getMessage());
                }
            }
        }
        return defaultValue;
    }

    /**
     * DateFormat.parse(String) may stop before the end of the text, so a trailing offset such as
     * "+0000" after the seconds is ignored rather than rejected. Any read or parse failure returns
     * defaultValue.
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
     * A null arrayName means json itself is the image object. Format order follows the JSON array,
     * and a missing name, width or height falls back to "" or 0.
     */
    public static Image getImage(JSONObject json, String arrayName, Image defaultValue) {
        JSONObject arrayNameRaw;
        try {
            // When arrayName is null, the isNull check is skipped because no field lookup is
            // needed.
            if (json != null && (arrayName == null || !json.isNull(arrayName))) {
                if (arrayName == null) {
                    arrayNameRaw = json;
                } else {
                    arrayNameRaw = json.getJSONObject(arrayName);
                }
                Image arrayNameTemp = new Image();
                arrayNameTemp.setURL(getString(arrayNameRaw, "url", ""));
                // "formats" is mandatory. If it is absent or not an array, the JSONException
                // discards the url already read and the method returns defaultValue.
                JSONArray formatsJSON = arrayNameRaw.getJSONArray("formats");
                Image.Format[] formats = new Image.Format[formatsJSON.length()];
                for (int i = 0; i < formatsJSON.length(); i++) {
                    JSONObject formatJSON = formatsJSON.getJSONObject(i);
                    Image.Format format = new Image.Format(getString(formatJSON, "name", ""), getInt(formatJSON, "width", 0), getInt(formatJSON, "height", 0));

                    formats[i] = format;
                }
                arrayNameTemp.setFormats(formats);
                return arrayNameTemp;
            }
        } catch (JSONException e) {
        }
        return defaultValue;
    }

    /**
     * A null object name means arrayName itself is the quiz JSON. Any JSONException returns
     * defaultValue instead of a partly filled quiz.
     */
    public static Quiz getQuiz(JSONObject arrayName, String object, Quiz defaultValue) {
        try {
            JSONObject arrayNameRaw;
            if (arrayName == null || (object != null && arrayName.isNull(object))) {
                return defaultValue;
            }
            if (object == null) {
                arrayNameRaw = arrayName;
            } else {
                arrayNameRaw = arrayName.getJSONObject(object);
            }
            Quiz arrayNameTemp = new Quiz();
            arrayNameTemp.setId(getInt(arrayNameRaw, "id", 0));
            // The name defaults to null while most other string fields default to "".
            arrayNameTemp.setName(getString(arrayNameRaw, "name", null));
            arrayNameTemp.setHasExtraCondition(getBoolean(arrayNameRaw, "extraCondition", false));
            arrayNameTemp.setExtraConditionRequired(getBoolean(arrayNameRaw, "extraConditionRequired", false));
            arrayNameTemp.setExtraConditionText(getString(arrayNameRaw, "extraConditionText", ""));
            arrayNameTemp.setRequiredFields(getStringArray(arrayNameRaw, "requiredFields", null));
            arrayNameTemp.setQuestionCount(getInt(arrayNameRaw, "questionCount", 0));
            arrayNameTemp.setQuestions(getPollArray(arrayNameRaw, "questions", null));
            arrayNameTemp.setSubmitURL(getString(arrayNameRaw, "submitURL", ""));
            arrayNameTemp.setConditions(getString(arrayNameRaw, "conditions", ""));
            arrayNameTemp.setStartAt(getDate(arrayNameRaw, "startAt", null));
            arrayNameTemp.setCreatedAt(getDate(arrayNameRaw, "createdAt", null));
            arrayNameTemp.setEndAt(getDate(arrayNameRaw, "endAt", null));
            arrayNameTemp.setGuided(getBoolean(arrayNameRaw, "guided", false));
            arrayNameTemp.setStatus(getString(arrayNameRaw, "status", ""));
            arrayNameTemp.setCurrentPoll(getPoll(arrayNameRaw, "currentPoll", null));
            arrayNameTemp.setInstructionConditionText(getString(arrayNameRaw, "instructionConditionText", ""));
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static SparseArray<Object> getQuizCorrectAnswers(JSONObject arrayName, String object, SparseArray<Object> defaultValue) {
        try {
            JSONObject arrayNameRaw;
            if (arrayName == null || (object != null && arrayName.isNull(object))) {


                return defaultValue;
            } else {

                if (object == null) {
                    arrayNameRaw = arrayName;

                } else {
                    arrayNameRaw = arrayName.getJSONObject(object);

                }
            }

            SparseArray<Object> results = new SparseArray<>();
            Iterator iter = arrayNameRaw.keys();
            while (iter.hasNext()) {
                // A key that is not numeric makes Integer.valueOf throw NumberFormatException,
                // which the JSONException catch below does not handle, so it reaches the caller.
                int key = Integer.valueOf((String) iter.next());
                // Each key must be a plain decimal integer string, and only the first element's
                // optionId is kept, as whatever JSON type it has. For example
                // {"12":[{"optionId":3}]} yields key 12 mapped to 3. A key such as "07" is looked
                // up again as "7" and so throws JSONException. An empty array also throws
                // JSONException at get(0). Either case discards the whole map and returns
                // defaultValue.
                JSONObject valueJSON = (JSONObject) arrayNameRaw.getJSONArray(String.valueOf(key)).get(0);
                Object value = valueJSON.get("optionId");
                results.put(key,value);
            }
            return results;
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * A null obj means arrayName itself is the user JSON. The id goes into guid.
     */
    public static User getUser(JSONObject arrayName, String obj, User defaultValue) {
        try {
            JSONObject arrayNameRaw;
            if (arrayName == null || (obj != null && arrayName.isNull(obj))) {
                return defaultValue;
            }
            if (obj == null) {
                arrayNameRaw = arrayName;
            } else {
                arrayNameRaw = arrayName.getJSONObject(obj);
            }
            User arrayNameTemp = new User();
            arrayNameTemp.setGuid(getInt(arrayNameRaw, "id", 0));
            arrayNameTemp.setToken(getString(arrayNameRaw, "token", ""));
            arrayNameTemp.setDisplayName(getString(arrayNameRaw, "displayName", ""));
            arrayNameTemp.setFirstName(getString(arrayNameRaw, "firstName", ""));
            arrayNameTemp.setMiddleName(getString(arrayNameRaw, "middleName", ""));
            arrayNameTemp.setLastName(getString(arrayNameRaw, "lastName", ""));
            arrayNameTemp.setBirthDate(getString(arrayNameRaw, "birthday", ""));
            arrayNameTemp.setGender(getString(arrayNameRaw, "gender", ""));
            arrayNameTemp.setStreetName(getString(arrayNameRaw, "street", ""));
            arrayNameTemp.setHouseNumber(getString(arrayNameRaw, "houseNumber", ""));
            arrayNameTemp.setHouseNumberExtra(getString(arrayNameRaw, "houseNumberExtra", ""));
            arrayNameTemp.setPostalCode(getString(arrayNameRaw, "postalCode", ""));
            arrayNameTemp.setCity(getString(arrayNameRaw, "city", ""));
            arrayNameTemp.setEmail(getString(arrayNameRaw, "email", ""));
            arrayNameTemp.setTelephone(getString(arrayNameRaw, "telephone", ""));
            // The raw user JSON is kept alongside the parsed fields.
            arrayNameTemp.setJSON(arrayNameRaw.toString());
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static GalleryItem getGalleryItem(JSONObject arrayName, String object, GalleryItem defaultValue) {
        try {
            JSONObject arrayNameRaw;
            if (arrayName == null || (object != null && arrayName.isNull(object))) {
                return defaultValue;
            }
            if (object == null) {
                arrayNameRaw = arrayName;
            } else {
                arrayNameRaw = arrayName.getJSONObject(object);
            }
            GalleryItem arrayNameTemp = new GalleryItem();
            arrayNameTemp.setImage(getImage(arrayNameRaw, "image", null));
            arrayNameTemp.setTitle(getString(arrayNameRaw, "title", ""));
            arrayNameTemp.setSubtitle(getString(arrayNameRaw, "subtitle", ""));
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Every element must be a JSON object; one that is not throws JSONException and the whole
     * array falls back to defaultValue.
     */
    public static GalleryItem[] getGalleryItems(JSONObject arrayName, String object, GalleryItem[] defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONArray temp = arrayName.getJSONArray(object);
            GalleryItem[] arrayNameTemp = new GalleryItem[temp.length()];
            for (int i = 0; i < temp.length(); i++) {
                arrayNameTemp[i] = getGalleryItem(temp.getJSONObject(i), null, null);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<AbstractPoll<?>> getPollArray(JSONObject arrayName, String object, ArrayList<AbstractPoll<?>> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONArray temp = arrayName.getJSONArray(object);
            ArrayList<AbstractPoll<?>> arrayNameTemp = new ArrayList<>();
            for (int i = 0; i < temp.length(); i++) {
                // An element can be null here, because getPoll passes through the null that
                // entityForPollJSON returns for an unknown type or a failed parse. Callers that
                // iterate questions must allow null entries.
                arrayNameTemp.add(getPoll(temp.getJSONObject(i), null, null));
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<AbstractPoll.CorrectAnswer> getCorrectAnswers(JSONObject arrayName, String object, ArrayList<AbstractPoll.CorrectAnswer> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONArray temp = arrayName.getJSONArray(object);
            ArrayList<AbstractPoll.CorrectAnswer> arrayNameTemp = new ArrayList<>();
            for (int i = 0; i < temp.length(); i++) {
                JSONObject tempTemp = temp.getJSONObject(i);
                AbstractPoll.CorrectAnswer tempTempTemp = new AbstractPoll.CorrectAnswer();
                // Integer.MIN_VALUE marks an absent optionId, so it can be told apart from an
                // option whose id is 0.
                tempTempTemp.setOptionId(getInt(tempTemp, "optionId", Integer.MIN_VALUE));
                tempTempTemp.setAnswer(getString(tempTemp, "answer", ""));

                arrayNameTemp.add(tempTempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<NewsCarouselItem> getNewsCarouselItems(JSONObject arrayName, String object, ArrayList<NewsCarouselItem> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            ArrayList<NewsCarouselItem> arrayNameTemp = new ArrayList<NewsCarouselItem>();
            JSONArray temp = arrayName.getJSONArray(object);
            for (int i = 0; i < temp.length(); i++) {
                NewsCarouselItem tempTemp = new NewsCarouselItem();
                tempTemp.setDate(getDate(temp.getJSONObject(i), "date", null));
                tempTemp.setText(getString(temp.getJSONObject(i), "text", null));
                arrayNameTemp.add(tempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * This takes the preview object directly, with no field name and no JSONException handling of
     * its own. A null input returns defaultValue.
     */
    public static Preview getPreviewItem(JSONObject arrayName, Preview defaultValue) {
        if (arrayName == null) {
            return defaultValue;
        }
        Preview arrayNameTemp = new Preview();
        arrayNameTemp.setText(getString(arrayName, "body", null));
        arrayNameTemp.setDate(getDate(arrayName, "startAt", null));
        arrayNameTemp.setTitle(getString(arrayName, "title", null));
        arrayNameTemp.setVideo(getVideo(arrayName, "video", null));
        arrayNameTemp.setImage(getImage(arrayName, "background", null));
        return arrayNameTemp;
    }

    public static Video getVideo(JSONObject arrayName, String object, Video defaultValue) {
        try {
            JSONObject arrayNameRaw;
            if (arrayName == null || (object != null && arrayName.isNull(object))) {
                return defaultValue;
            }
            if (object == null) {
                arrayNameRaw = arrayName;
            } else {
                arrayNameRaw = arrayName.getJSONObject(object);
            }
            Video arrayNameTemp = new Video();
            arrayNameTemp.setThumb(getImage(arrayNameRaw, "thumb", null));
            arrayNameTemp.setTitle(getString(arrayNameRaw, "title", null));
            arrayNameTemp.setBanner(getString(arrayNameRaw, "banner", null));
            arrayNameTemp.setVideoId(getLong(arrayNameRaw, "videoId", 0L));
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * If the poll JSON is found but cannot be built, this returns null rather than defaultValue,
     * because entityForPollJSON swallows its own JSONException. defaultValue is used only when the
     * container is null or the named field is null or absent.
     */
    public static AbstractPoll<?> getPoll(JSONObject arrayName, String object, AbstractPoll<?> defaultValue) {
        try {
            if (arrayName == null || (object != null && arrayName.isNull(object))) {
                return defaultValue;
            }
            JSONObject arrayNameRaw;
            if (object == null) {
                arrayNameRaw = arrayName;
            } else {
                arrayNameRaw = arrayName.getJSONObject(object);
            }
            AbstractPoll<?> arrayNameTemp = entityForPollJSON(arrayNameRaw);
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<TwitterSearch.Tweet> getTweets(JSONObject arrayName, String object, ArrayList<TwitterSearch.Tweet> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            ArrayList<TwitterSearch.Tweet> arrayNameTemp = new ArrayList<>();
            JSONArray temp = arrayName.getJSONArray(object);
            for (int i = 0; i < temp.length(); i++) {
                TwitterSearch.Tweet tempTemp = new TwitterSearch.Tweet();
                tempTemp.setText(getString(temp.getJSONObject(i), "text", ""));
                tempTemp.setDate(getTwitterDate(temp.getJSONObject(i), "created_at", null));
                tempTemp.setTweetId(getLong(temp.getJSONObject(i), "id", 0L));
                // The "user" object is optional. When it is absent, the avatar and username are
                // left unset.
                JSONObject user = getObject(temp.getJSONObject(i), "user", null);
                if (user != null) {
                    tempTemp.setAvatarURL(getString(user, "profile_image_url", ""));
                    tempTemp.setUsername(getString(user, "screen_name", ""));
                }
                arrayNameTemp.add(tempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * This maps tweets the same way as getTweets, but from a top-level array.
     */
    public static ArrayList<TwitterSearch.Tweet> getTimelineTweets(JSONArray arrayName, ArrayList<TwitterSearch.Tweet> defaultValue) {
        try {
            if (arrayName == null) {
                return defaultValue;
            }

            ArrayList<TwitterSearch.Tweet> arrayNameTemp = new ArrayList<>();
            for (int i = 0; i < arrayName.length(); i++) {
                TwitterSearch.Tweet tempTemp = new TwitterSearch.Tweet();
                tempTemp.setText(getString(arrayName.getJSONObject(i), "text", ""));
                tempTemp.setDate(getTwitterDate(arrayName.getJSONObject(i), "created_at", null));
                tempTemp.setTweetId(getLong(arrayName.getJSONObject(i), "id", 0L));
                JSONObject user = getObject(arrayName.getJSONObject(i), "user", null);
                if (user != null) {
                    tempTemp.setAvatarURL(getString(user, "profile_image_url", ""));
                    tempTemp.setUsername(getString(user, "screen_name", ""));
                }
                arrayNameTemp.add(tempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<FacebookSearch.Post> getFacebookPosts(JSONObject arrayName, String object, ArrayList<FacebookSearch.Post> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            ArrayList<FacebookSearch.Post> arrayNameTemp = new ArrayList<>();
            JSONArray temp = arrayName.getJSONArray(object);
            for (int i = 0; i < temp.length(); i++) {
                FacebookSearch.Post tempTemp = new FacebookSearch.Post();
                String text = getString(temp.getJSONObject(i), "message", "");
                // "message" is preferred and "description" is the fallback. A post with neither is
                // dropped, so the result can be shorter than the input array.
                if (text.equals("")) {
                    text = getString(temp.getJSONObject(i), "description", "");
                }
                if (!text.equals("")) {
                    tempTemp.setText(text);
                    JSONObject from = getObject(temp.getJSONObject(i), "from", null);
                    if (from != null) {
                        String username = getString(from, "name", "");
                        tempTemp.setUsername(username);
                    }
                    tempTemp.setDate(getFacebookDate(temp.getJSONObject(i), "created_time", null));
                    arrayNameTemp.add(tempTemp);
                }
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<VotePoll.Result> parseVotePollResults(JSONObject arrayName, String object, ArrayList<VotePoll.Result> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONArray temp = arrayName.getJSONArray(object);
            ArrayList<VotePoll.Result> arrayNameTemp = new ArrayList<>();
            for (int i = 0; i < temp.length(); i++) {
                VotePoll.Result tempTemp = new VotePoll.Result();
                tempTemp.setId(getInt(temp.getJSONObject(i), "id", 0));
                tempTemp.setVotes(getInt(temp.getJSONObject(i), "votes", 0));
                arrayNameTemp.add(tempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<MultiOptionPoll.Result> parseMultiOptionPollResults(JSONObject arrayName, String object, ArrayList<MultiOptionPoll.Result> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONArray temp = arrayName.getJSONArray(object);
            ArrayList<MultiOptionPoll.Result> arrayNameTemp = new ArrayList<>();
            for (int i = 0; i < temp.length(); i++) {
                MultiOptionPoll.Result tempTemp = new MultiOptionPoll.Result();
                tempTemp.setId(getInt(temp.getJSONObject(i), "id", 0));
                tempTemp.setVotes(getInt(temp.getJSONObject(i), "votes", 0));
                arrayNameTemp.add(tempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<HotOrNotPoll.Result> parseHotOrNotPollResults(JSONObject arrayName, String object, ArrayList<HotOrNotPoll.Result> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONArray temp = arrayName.getJSONArray(object);
            ArrayList<HotOrNotPoll.Result> arrayNameTemp = new ArrayList<>();
            for (int i = 0; i < temp.length(); i++) {
                HotOrNotPoll.Result tempTemp = new HotOrNotPoll.Result();
                tempTemp.setId(getInt(temp.getJSONObject(i), "id", 0));
                tempTemp.setVotes(getInt(temp.getJSONObject(i), "votes", 0));
                arrayNameTemp.add(tempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static ArrayList<RatingPoll.Result> parseRatingPollResults(JSONObject arrayName, String object, ArrayList<RatingPoll.Result> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONArray temp = arrayName.getJSONArray(object);
            ArrayList<RatingPoll.Result> arrayNameTemp = new ArrayList<>();
            for (int i = 0; i < temp.length(); i++) {
                RatingPoll.Result tempTemp = new RatingPoll.Result();
                // The rating average is read as an int here, while the slider average is read as a
                // float.
                tempTemp.setAverage(getInt(temp.getJSONObject(i), "average", 0));
                tempTemp.setVotes(getInt(temp.getJSONObject(i), "votes", 0));
                arrayNameTemp.add(tempTemp);
            }
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Slider results come as a single object, not an array. On success the list therefore always
     * holds exactly one result.
     */
    public static ArrayList<SliderPoll.Result> parseSliderPollResults(JSONObject arrayName, String object, ArrayList<SliderPoll.Result> defaultValue) {
        try {
            if (arrayName == null || arrayName.isNull(object)) {
                return defaultValue;
            }
            JSONObject temp = arrayName.getJSONObject(object);
            ArrayList<SliderPoll.Result> arrayNameTemp = new ArrayList<>();
            SliderPoll.Result tempTemp = new SliderPoll.Result();
            tempTemp.setAverage(getFloat(temp, "average", 0f));
            tempTemp.setVotes(getInt(temp, "votes", 0));
            arrayNameTemp.add(tempTemp);
            return arrayNameTemp;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * The "type" string selects the poll subclass and its type-specific fields. Fields shared by
     * all poll types are applied afterwards. An unrecognised type returns null before any shared
     * field is read.
     */
    private static AbstractPoll<?> entityForPollJSON(JSONObject entityJSON) {
        AbstractPoll<?> entity;

        try {
            String type = getString(entityJSON, "type", "unknown");
            if (type.equals("hotornot")) {
                HotOrNotPoll tempPoll = new HotOrNotPoll();
                tempPoll.setType(AbstractPoll.Type.HOTORNOT);
                JSONArray temp = entityJSON.getJSONArray("options");
                for (int i = 0; i < temp.length(); i++) {
                    JSONObject tempTemp = temp.getJSONObject(i);
                    HotOrNotPoll.Option tempTemp1 = new HotOrNotPoll.Option();
                    tempTemp1.setId(getInt(tempTemp, "id", 0));
                    tempTemp1.setIsDefault(getBoolean(tempTemp, "isDefault", false));
                    tempTemp1.setName(getString(tempTemp, "name", ""));
                    tempTemp1.setImage(getImage(tempTemp, "image", null));
                    tempPoll.addOption(tempTemp1);
                }
                // The empty list default means results is never null for this type, even when
                // "results" is missing or malformed. The vote, multioption, rating and slider
                // branches follow the same rule.
                tempPoll.setResults(parseHotOrNotPollResults(entityJSON, "results", new ArrayList<HotOrNotPoll.Result>()));
                entity = tempPoll;
            } else if (type.equals("multioption")) {
                MultiOptionPoll tempPoll = new MultiOptionPoll();
                tempPoll.setType(AbstractPoll.Type.MULTIOPTION);
                JSONArray temp = entityJSON.getJSONArray("options");
                for (int i = 0; i < temp.length(); i++) {
                    JSONObject tempTemp = temp.getJSONObject(i);
                    MultiOptionPoll.Option tempTemp1 = new MultiOptionPoll.Option();
                    tempTemp1.setId(getInt(tempTemp, "id", 0));
                    tempTemp1.setIsDefault(getBoolean(tempTemp, "isDefault", false));
                    tempTemp1.setName(getString(tempTemp, "name", ""));

                    tempPoll.addOption(tempTemp1);
                }
                tempPoll.setResults(parseMultiOptionPollResults(entityJSON, "results", new ArrayList<MultiOptionPoll.Result>()));
                entity = tempPoll;
            } else if (type.equals("open")) {
                OpenPoll tempPoll = new OpenPoll();
                tempPoll.setType(AbstractPoll.Type.OPEN);
                entity = tempPoll;
            } else if (type.equals("rating")) {
                RatingPoll tempPoll = new RatingPoll();
                tempPoll.setType(AbstractPoll.Type.RATING);
                tempPoll.setResults(parseRatingPollResults(entityJSON, "results", new ArrayList<RatingPoll.Result>()));
                entity = tempPoll;
            } else if (type.equals("slider")) {
                SliderPoll tempPoll = new SliderPoll();
                tempPoll.setType(AbstractPoll.Type.SLIDER);
                tempPoll.setRangeStart(getInt(entityJSON, "rangeStart", 0));
                tempPoll.setRangeEnd(getInt(entityJSON, "rangeEnd", 0));
                // The step defaults to 1 while the range bounds default to 0.
                tempPoll.setRangeIncrement(getFloat(entityJSON, "rangeIncrement", 1f));
                tempPoll.setResults(parseSliderPollResults(entityJSON, "results", new ArrayList<SliderPoll.Result>()));
                entity = tempPoll;
            } else if (type.equals("vote")) {
                VotePoll tempPoll = new VotePoll();
                tempPoll.setType(AbstractPoll.Type.VOTE);
                JSONArray temp = entityJSON.getJSONArray("options");
                for (int i = 0; i < temp.length(); i++) {
                    JSONObject tempTemp = temp.getJSONObject(i);
                    VotePoll.Option tempTemp1 = new VotePoll.Option();
                    tempTemp1.setId(getInt(tempTemp, "id", 0));
                    tempTemp1.setIsDefault(getBoolean(tempTemp, "isDefault", false));
                    tempTemp1.setName(getString(tempTemp, "name", ""));
                    tempPoll.addOption(tempTemp1);
                }

                tempPoll.setResults(parseVotePollResults(entityJSON, "results", new ArrayList<VotePoll.Result>()));
                entity = tempPoll;
            } else {
                return null;
            }
            // Integer.MIN_VALUE marks an absent id, so it can be told apart from a real id of 0.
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
            // The sort index is kept as a string, defaulting to "0".
            entity.setSortIndex(getString(entityJSON, "sortIndex", "0"));
            entity.setYourAnswerText(getString(entityJSON, "yourAnswerText", ""));
            entity.setYourAnswerCorrectText(getString(entityJSON, "yourAnswerCorrectText", ""));
            entity.setYourAnswerWrongText(getString(entityJSON, "yourAnswerWrongText", ""));
            entity.setOthersAnswerText(getString(entityJSON, "othersAnswerText", ""));
            entity.setOthersAnswerClosedText(getString(entityJSON, "othersAnswerClosedText", ""));
            // The poll's current correct answers are passed as the default, so a missing or null
            // "correctAnswers" leaves the value the new poll object already holds.
            entity.setCorrectAnswers(getCorrectAnswers(entityJSON, "correctAnswers", entity.getCorrectAnswers()));
            entity.setAnonymous(getBoolean(entityJSON, "anonymous", false));
            // Any status other than open, closed or revealed leaves the status unset. The same
            // applies to showResults below.
            String status = getString(entityJSON, "status", "");
            if (status.equals("open")) {
                entity.setStatus(AbstractPoll.Status.OPEN);
            } else if (status.equals("closed")) {
                entity.setStatus(AbstractPoll.Status.CLOSED);
            } else if (status.equals("revealed")) {
                entity.setStatus(AbstractPoll.Status.REVEALED);
            }
            String showResults = getString(entityJSON, "showResults", "");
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
     * Unlike the other getters, this one throws JSONException to the caller instead of returning a
     * default. Spans default to 1 and positions to 0.
     */
    public static Layer getLayer(JSONObject layerJSON) throws JSONException {
        Layer layer = new Layer();
        layer.setGuid(getInt(layerJSON, "id", 0));
        layer.setType(getString(layerJSON, "type", ""));
        layer.setName(getString(layerJSON, "name", ""));
        layer.setPosition(new GridPosition(getInt(layerJSON, "column", 0), getInt(layerJSON, "row", 0), getInt(layerJSON, "columnSpan", 1), getInt(layerJSON, "rowSpan", 1)));
        layer.setZIndex(getInt(layerJSON, "zIndex", 0));
        layer.setSize(new GridSize(getInt(layerJSON, "columns", 0), getInt(layerJSON, "rows", 0)));
        // When "widgets" is absent or null, the layer's widgets are left unset rather than set to
        // an empty array.
        if (!layerJSON.isNull("widgets")) {
            JSONArray widgetsJSON = layerJSON.getJSONArray("widgets");
            Widget[] widgets = new Widget[widgetsJSON.length()];
            for (int i = 0; i < widgetsJSON.length(); i++) {
                // One malformed widget aborts the whole layer with a JSONException.
                widgets[i] = getWidget(widgetsJSON.getJSONObject(i));
            }
            layer.setWidgets(widgets);
        }
        return layer;
    }

    /**
     * "params" is required. get throws JSONException when it is absent, and that propagates,
     * unlike the defaulting getters. The raw value is stored as whatever JSON type it has.
     */
    public static Widget getWidget(JSONObject widgetJSON) throws JSONException {
        Widget widget = new Widget();
        widget.setGuid(getInt(widgetJSON, "id", 0));
        widget.setType(getString(widgetJSON, "type", ""));
        widget.setParams(widgetJSON.get("params"));
        widget.setPosition(new GridPosition(getInt(widgetJSON, "column", 0), getInt(widgetJSON, "row", 0), getInt(widgetJSON, "columnSpan", 1), getInt(widgetJSON, "rowSpan", 1)));
        widget.setHtml(getString(widgetJSON, "html", ""));
        // Conditions are never left null: an absent or null field gives an empty array.
        if (!widgetJSON.isNull("conditions")) {
            JSONArray conditionsJSON = widgetJSON.getJSONArray("conditions");
            ArrayList<Widget.Condition> conditions = new ArrayList<>();
            for (int i = 0; i < conditionsJSON.length(); i++) {
                JSONObject conditionJSON = conditionsJSON.getJSONObject(i);
                String platform = getString(conditionJSON, "platform", "");
                // Only conditions for this app's platform variant apply
                if (platform.equals("android-" + ServiceContainer.getInstance().getConfig().getPlatform().name().toLowerCase())) {
                    // The condition's "type" is the comparison operator and "version" is its
                    // operand.
                    String op = getString(conditionJSON, "type", "");
                    String value = getString(conditionJSON, "version", "");
                    conditions.add(new Widget.Condition(op, value));
                }
            }
            widget.setConditions(conditions.toArray(new Widget.Condition[0]));
        } else {
            widget.setConditions(new Widget.Condition[0]);
        }
        // The raw widget JSON is kept alongside the parsed fields.
        widget.setJSON(widgetJSON.toString());
        return widget;
    }
}
