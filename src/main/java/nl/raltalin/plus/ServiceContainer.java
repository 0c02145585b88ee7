/*
 * Holds one process-wide container that builds each app service or model on first request, caches
 * it, and wires its dependencies by calling the other getters. setupInstance must run before
 * getInstance returns anything but null, and each call replaces the container along with all its
 * cached objects. Each lazy getter is synchronized on the container, and Java locks are reentrant,
 * so a getter that calls other getters while building does not block itself. The container also
 * turns widget type strings into controller classes by reflection and builds controllers from
 * them.
 */
package nl.raltalin.plus;

import android.content.Context;

import com.egeniq.utils.net.Connectivity;
import com.facebook.android.Facebook;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.data.DataManager;
import nl.raltalin.plus.data.model.FacebookModel;
import nl.raltalin.plus.data.model.FeedModel;
import nl.raltalin.plus.data.model.GuideModel;
import nl.raltalin.plus.data.model.LinkModel;
import nl.raltalin.plus.data.model.MessageModel;
import nl.raltalin.plus.data.model.PageModel;
import nl.raltalin.plus.data.model.PollModel;
import nl.raltalin.plus.data.model.QuizModel;
import nl.raltalin.plus.data.model.RunModel;
import nl.raltalin.plus.data.model.StateModel;
import nl.raltalin.plus.data.model.StationModel;
import nl.raltalin.plus.data.model.TwitterModel;
import nl.raltalin.plus.data.model.UserModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.UserStateModel.Service;
import nl.raltalin.plus.data.model.auth.AuthAdapter;
import nl.raltalin.plus.data.model.auth.SBSAuthAdapter;
import nl.raltalin.plus.data.model.auth.ServiceAuthAdapter;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.main.shared.widget.AbstractWidgetController;
import nl.raltalin.plus.main.shared.widget.ContentWidgetController;
import nl.raltalin.plus.service.BroadcastService;
import nl.raltalin.plus.service.TrackerService;

public class ServiceContainer {
	
	@SuppressWarnings("unused")
	private static final String TAG = ServiceContainer.class.getName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	
	
	/**
	 * Static and set only by setupInstance, so it stays null until that call; Settings and
	 * Utils.getAppVersion read it through getInstance.
	 */
	private static ServiceContainer _instance;
	
	
	/**
	 * Passed to every service that needs a Context, so all of them share this one.
	 */
	private final Context _context;

	/**
	 * Each field below stays null until its getter is first called, and only that getter assigns
	 * it.
	 */
	private DataManager _dataManager;
	private Config _config;
	private Settings _settings;
	private Utils _utils;
	private DateTimeUtils _dateTimeUtils;
	private SBSAPIClient _apiClient;
	private Connectivity _connectivity;
	private RunModel _runModel;
	private StateModel _stateModel;
	private UserStateModel _userStateModel;
	private UserModel _userModel;
	private StationModel _stationModel;
	private SBSAuthAdapter _sbsAuthAdapter;
	private GuideModel _guideModel;
	private PollModel _pollModel;
	private QuizModel _quizModel;
	private FeedModel _feedModel;
	private LinkModel _linkModel;
	private PageModel _pageModel;
	private TwitterModel _twitterModel;
	private FacebookModel _facebookModel;
	private BroadcastService _broadcastService;
	private TrackerService _trackerService;
	private MessageModel _messageModel;
	private IdleTimer _idleTimer;
	private Facebook _facebook;
	
	
	/**
	 * Caches class lookups by widget type, including misses, which are stored as null values;
	 * containsKey tells a cached miss apart from a type not yet seen. It is read and written
	 * outside the container lock.
	 */
	private HashMap<String, Class<?>> _widgetControllerClasses = new HashMap<String, Class<?>>();
	
	
	/**
	 * Only stores the context and builds no services.
	 */
	public ServiceContainer(Context context) {
		_context = context;
	}
	
	protected static void setupInstance(Context context) {
		_instance = new ServiceContainer(context);
	}
	
	public static ServiceContainer getInstance() {
		return _instance;
	}
	
	public Context getContext() {
		return _context;
	}
	
	/**
	 * Every lazy getter follows this check-then-create pattern, so later calls return the same
	 * instance until setupInstance builds a new container.
	 */
	public synchronized Config getConfig() {
		if(_config == null)
			_config = new Config(getContext());
		
		return _config;
	}
	
	public synchronized Settings getSettings() {
		if(_settings == null)
			_settings = new Settings(getContext());
		
		return _settings;
	}
	
	public synchronized Utils getUtils() {
		if(_utils == null)
			_utils = new Utils(getContext());
		
		return _utils;
	}
	
	public synchronized DateTimeUtils getDateTimeUtils() {
		if(_dateTimeUtils == null)
			_dateTimeUtils = new DateTimeUtils(getContext());
		
		return _dateTimeUtils;
	}
	
	/**
	 * Building the API client first creates Config, Utils and UserStateModel if they are still
	 * missing, so those three exist before any model that uses the client.
	 */
	public synchronized SBSAPIClient getAPIClient() {
		if(_apiClient == null)
			_apiClient = new SBSAPIClient(getConfig(), getUtils(), getUserStateModel());
		
		return _apiClient;
	}
	
	public synchronized DataManager getDataManager() {
		if(_dataManager == null)
			_dataManager = new DataManager(getContext());
		
		return _dataManager;
	}
	
	public synchronized Connectivity getConnectivity() {
		if(_connectivity == null)
			_connectivity = new Connectivity(getContext());
		
		return _connectivity;
	}
	
	public synchronized RunModel getRunModel() {
		if(_runModel == null)
			_runModel = new RunModel(getConfig(), getAPIClient());
		
		return _runModel;
	}
	
    public synchronized MessageModel getMessageModel() {
        if(_messageModel == null)
            _messageModel = new MessageModel(getConfig());
        
        return _messageModel;
    }
	
	/**
	 * A first call here can build a chain of objects: RunModel, which needs Config and the API
	 * client, and then MessageModel, which needs Config.
	 */
	public synchronized StateModel getStateModel() {
		if(_stateModel == null)
			_stateModel = new StateModel(getRunModel(), getMessageModel());
		
		return _stateModel;
	}
	
	public synchronized UserStateModel getUserStateModel() {
		if(_userStateModel == null)
			_userStateModel = new UserStateModel(getContext());
		
		return _userStateModel;
	}
	
	/**
	 * Builds the auth adapter map only once. The SBS entry is the same cached adapter that
	 * getSBSAuthAdapter returns, while the Twitter and Facebook entries are new adapters used only
	 * by this UserModel, and all three share the one API client.
	 */
	public synchronized UserModel getUserModel() {
		if(_userModel == null) {
            HashMap<Service, AuthAdapter> authAdapters = new HashMap<UserStateModel.Service, AuthAdapter>();
            authAdapters.put(Service.SBS, getSBSAuthAdapter());
            authAdapters.put(Service.TWITTER, new ServiceAuthAdapter("twitter", getAPIClient()));
            authAdapters.put(Service.FACEBOOK, new ServiceAuthAdapter("facebook", getAPIClient()));
			_userModel = new UserModel(getUserStateModel(), authAdapters, getAPIClient());
		}
		
		return _userModel;
	}
	
	public synchronized StationModel getStationModel() {
		if(_stationModel == null)
			_stationModel = new StationModel(getAPIClient(), getConfig(), getContext(), getUserStateModel(), getMessageModel());
		
		return _stationModel;
	}
	
	public synchronized SBSAuthAdapter getSBSAuthAdapter() {
		if(_sbsAuthAdapter == null)
			_sbsAuthAdapter = new SBSAuthAdapter(getAPIClient());
		
		return _sbsAuthAdapter;
	}
	
    public synchronized GuideModel getGuideModel() {
        if (_guideModel == null)
            _guideModel = new GuideModel(getAPIClient());

        return _guideModel;
    }
    
    public synchronized PollModel getPollModel() {
        if (_pollModel == null)
            _pollModel = new PollModel(getAPIClient(), getUserStateModel(), getDataManager(), getContext());

        return _pollModel;
    }
    
    public synchronized QuizModel getQuizModel() {
        if (_quizModel == null)
            _quizModel = new QuizModel(getAPIClient(), getUserStateModel(), getDataManager());

        return _quizModel;
    }
    
    public synchronized FeedModel getFeedModel() {
        if (_feedModel == null)
            _feedModel = new FeedModel(getAPIClient(), getConfig());

        return _feedModel;
    }
    
    public synchronized LinkModel getLinkModel() {
        if (_linkModel == null)
            _linkModel = new LinkModel(getAPIClient(), getConfig());

        return _linkModel;
    }
    
    public synchronized BroadcastService getBroadcastService() {
        if (_broadcastService == null)
            _broadcastService = new BroadcastService(getContext());
        
        return _broadcastService;
    }

    public synchronized TrackerService getTrackerService() {
        if (_trackerService == null)
            _trackerService = new TrackerService(getContext(), getConfig());
        
        return _trackerService;
    }
    
    /**
     * Has no dependencies, so creating it never builds other services.
     */
    public synchronized IdleTimer getIdleTimer() {
        if (_idleTimer == null)
            _idleTimer = new IdleTimer();
        
        return _idleTimer;
    }
    
    public synchronized PageModel getPageModel() {
        if (_pageModel == null)
            _pageModel = new PageModel(getAPIClient(), getConfig());

        return _pageModel;
    }
    
    public synchronized TwitterModel getTwitterModel() {
        if (_twitterModel == null)
            _twitterModel = new TwitterModel(getAPIClient());

        return _twitterModel;
    }
    
    /**
     * Reads the consumer key from Config, creating Config first if needed; getFacebookModel then
     * wraps this same cached instance.
     */
    public synchronized Facebook getFacebook() {
        if (_facebook == null)
            _facebook = new Facebook(getConfig().getFacebookConsumerKey());

        return _facebook;
    }
    
    public synchronized FacebookModel getFacebookModel() {
        if (_facebookModel == null)
            _facebookModel = new FacebookModel(getFacebook());

        return _facebookModel;
    }

	// Maps a widget type like "foo_bar" to FooBarWidgetController; unknown types are cached as null.
	@SuppressWarnings("unchecked")
	private Class<?> _getWidgetControllerClass(String type) {
		// Stays null for a cached miss or a class that is not found, which tells the caller to use
		// the default controller.
		Class<?> controllerClass = null;

		// A stored null counts as a hit, so an unknown type calls Class.forName only once.
		if(_widgetControllerClasses.containsKey(type)) {
			controllerClass = _widgetControllerClasses.get(type);
		}
		else {
			String name = "nl.raltalin.plus.main.shared.widget.";
			// "now_playing" becomes nl.raltalin.plus.main.shared.widget.NowPlayingWidgetController.
			// Each segment must be non-empty. An empty type, or a leading or doubled underscore,
			// makes substring(0, 1) throw. Trailing underscores are dropped by split.
			String[] tokens = type.split("_");
			for(int i=0; i<tokens.length; i++)
				name += tokens[i].substring(0, 1).toUpperCase(Locale.US)+tokens[i].substring(1);
			name += "WidgetController";
			
			try {
				Class<?> clazz = Class.forName(name);
				_widgetControllerClasses.put(type, clazz);
				controllerClass = clazz;
			} catch (ClassNotFoundException e) {
				_widgetControllerClasses.put(type, null);
			}
		}
		
		return controllerClass;
	}

	// Tries a static create(Context, Widget) first, then the constructor, and falls back to ContentWidgetController.
	public AbstractWidgetController newWidgetController(Context context, Widget widget) {
		AbstractWidgetController controller;
		Class<?> controllerClass;
		
		// Runs outside the try blocks, so an exception from building the class name, such as an
		// empty type, passes through newWidgetController to its caller.
		controllerClass = _getWidgetControllerClass(widget.getType());
		if(controllerClass != null) {
			try {
				// getDeclaredMethod finds only a create declared on the class itself, not one it
				// inherits. Invoking with a null receiver works only for a static method. Any
				// failure falls through to the constructor path, including a missing method, a
				// wrong return type, or an exception thrown inside create.
				Method createMethod = controllerClass.getDeclaredMethod("create", new Class<?>[] { Context.class, Widget.class });
				controller = (AbstractWidgetController)createMethod.invoke(null, new Object[] { context, widget });
			} catch (Exception e1) {
				try {
					// getConstructor finds only a public (Context, Widget) constructor. If it is
					// missing or throws, the error is swallowed and the generic
					// ContentWidgetController is used instead.
					Constructor<?> controllerConstructor = controllerClass.getConstructor(Context.class, Widget.class);
					controller = (AbstractWidgetController) controllerConstructor.newInstance(context, widget);
				} catch (Exception e2) {
					controller = new ContentWidgetController(context, widget);
				}
			}
		}
		else {
			// Unknown types, including cached misses, get the generic content controller.
			controller = new ContentWidgetController(context, widget);
		}
		
		return controller;
	}

}
