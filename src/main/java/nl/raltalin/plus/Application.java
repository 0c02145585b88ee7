package nl.raltalin.plus;

/**
 * Named in the manifest, so it runs before any activity and sets up the service container they
 * all read.
 */
public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ServiceContainer.setupInstance(this);
	}
}
