/*
 * Reports page views to the comScore DAx tracker. start() must run before any tracking: it takes
 * the shared DAx instance, configures its context, salt and pixel URL, and fills base parameters
 * (platform and app version) that are added to every event. stop() drops the tracker, after which
 * every track call does nothing. Each public track method builds a dotted page name and funnels
 * into _trackView, which sends a Start event for "app.start" and a View event for every other
 * page. trackPageView also returns the path, with the Android API level appended for video detail
 * paths.
 */
package nl.raltalin.plus.service;

import android.content.Context;
import android.os.Build;

import com.comscore.analytics.DAx;
import com.comscore.applications.EventType;

import java.util.HashMap;
import java.util.Locale;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.MenuItem;

public class TrackerService {

    private static final String TAG = TrackerService.class.getName();
    private static final boolean DEBUG = false;

    private DAx _comScoreTracker;

    /**
     * Filled by start() and merged into each event's labels after "name", so these keys overwrite
     * labels with the same key.
     */
    private HashMap<String, String> _baseParams = new HashMap<String, String>();

    private final Context _context;
    private final Config _config;

    public TrackerService(Context context, Config config) {
        _context = context;
        _config = config;
    }

    public void start() {
        _comScoreTracker = DAx.getInstance();

        _comScoreTracker.setAppContext(_context);
        _comScoreTracker.setSalt(_config.getComScoreSalt());
        _comScoreTracker.setPixelURL(_config.getComScorePixelURL());

        // Reads the platform through the ServiceContainer's config, not through the _config passed
        // to the constructor.
        _baseParams.put("sbs_device", ServiceContainer.getInstance().getConfig().getPlatform().name());
        _baseParams.put("sbs_app", "ANDROID_" + ServiceContainer.getInstance().getUtils().getAppVersion());
    }

    public void stop() {
        _comScoreTracker = null;
    }

    public void trackAppStartView() {
        _trackView("app.start");
    }

    public void trackAppOpenView() {
        _trackView("app.open");
    }

    public void trackItemView(Item item, boolean automated) {
        // Example: show "De Show!", guid 12 and item "Intro" give
        // "programmas.de_show.plus.item12.intro".
        String pageName = String.format("programmas.%s.plus.item%d.%s",
                _clean(item.getRun().getEpisode().getShow().getName()),
                item.getGuid(),
                _clean(item.getName()));

        HashMap<String, String> labels = new HashMap<String, String>();
        labels.put("sbs_prog", _clean(item.getRun().getEpisode().getShow().getName()));
        if (automated) {
            labels.put("sbs_automated", "true");
        }

        _trackView(pageName, labels);
    }

    public void trackTimelineOpenView() {
        _trackView("elements.timeline.open");
    }

    public void trackTimelineCloseView() {
        _trackView("elements.timeline.close");
    }

    public void trackMenuOpenView() {
        _trackView("elements.sidebar.left.open");
    }

    public void trackMenuCloseView() {
        _trackView("elements.sidebar.left.close");
    }

    public void trackPlusView() {
        _trackView("plus.open");
    }

    public void trackLoginView() {
        _trackView("inloggen.index");
    }

    public void trackSocialView() {
        _trackView("praatmee.index");
    }

    public void trackAboutView() {
        _trackView("about.index");
    }

    public String trackPageView(String path) {
        try {
            // Paths naming a MenuAction constant, in any case, go through the switch, and
            // constants without a case track nothing. An unknown name makes valueOf throw
            // IllegalArgumentException, which sends the path on to the string checks.
            MenuItem.MenuAction menuAction = MenuItem.MenuAction.valueOf(path.toUpperCase(Locale.ENGLISH));
            switch(menuAction) {
                case HOME:
                    _trackHomeView();
                    break;
                case KIJK:
                    _trackKijkView();
                    break;
                case GUIDE:
                    _trackGuideView();
                    break;
            }
        } catch (IllegalArgumentException e) {
            if(path.contains("kijkdetail?videoId=")) {
                // Example: "kijkdetail?videoId=abc&x=1" leaves "abc&x=1" here, which is cut to
                // "abc" and tracked as "kijk.abc".
                String videoId = path.replace("kijkdetail?videoId=", "");
                if (videoId.contains("&")) {
                    int firstCharPos = videoId.indexOf("&");
                    if (firstCharPos > 0) {
                        videoId = videoId.substring(0, firstCharPos);
                    }
                }
                // A path ending in "videoId=" gives an empty id, so nothing is tracked, but the
                // API level is still appended.
                if (videoId != null && videoId.length() > 0) {
                    _trackKijkVideoView(videoId);
                }
                // Returns, for example, "kijkdetail?videoId=abc&x=1&androidApiLevel=" followed by
                // the SDK level.
                path += "&androidApiLevel=" + Build.VERSION.SDK_INT;
            } else if(path.contains("kijk?activetab=")) {
                _trackKijkView();

            }
        }
        return path;
    }

    private void _trackHomeView() {
        _trackView("app.index");
    }

    private void _trackKijkView() {
        _trackView("kijk.index");
    }

    private void _trackKijkVideoView(String videoId) {
        _trackView("kijk." + videoId);
    }

    private void _trackGuideView() {
        _trackView("gids.index");
    }

    private void _trackView(String page) {
        _trackView(page, new HashMap<String, String>());
    }

    private void _trackView(String page, HashMap<String, String> labels) {
        // Null before start() or after stop(), and the event is then dropped.
        if (_comScoreTracker != null) {
            // Writes into the caller's map, so each call needs a fresh map.
            labels.put("name", page);
            labels.putAll(_baseParams);

            // Only the app start is reported as a Start event; every other page is a View.
            EventType eventType = page.equals("app.start")
                                    ? EventType.Start
                                    : EventType.View;
            _comScoreTracker.notify(eventType, labels);
        }
    }

    private String _clean(String title) {
        String clean = "";
        if(title != null) {
            // Spaces become underscores before lowercasing. Every character other than a digit, an
            // ASCII lowercase letter, "-", "." or "_" is then removed. A null title yields "".
            clean = title.replaceAll(" ", "_")
                        .toLowerCase()
                        .replaceAll("[^0123456789abcdefghijklmnopqrstuvwxyz\\-._]+", "");
        }
        return clean;
    }
}
