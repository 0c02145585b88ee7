/*
 * Locks the screen to landscape on tablets and to portrait on other platforms, then shows the page
 * at the "URL" intent extra in a WebView with JavaScript and plugins enabled. The custom client
 * loads every link the page follows inside the same WebView instead of handing it to another app.
 */
package nl.raltalin.plus.main.shared;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;

public class PlaceholderActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Config.Platform platform = ServiceContainer.getInstance().getConfig().getPlatform();
		
		if(platform == Config.Platform.TABLET)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.placeholder);
		
		WebView webView = (WebView) findViewById(R.id.placeholder);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.setWebViewClient(new PlaceholderWebClient());
		
		// Requires the launching intent to carry extras with a "URL" string; without extras this
		// line throws.
		String url = getIntent().getExtras().getString("URL");
		webView.loadUrl(url);
	}
	
	private class PlaceholderWebClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        view.loadUrl(url);
	        return true;
	    }
	}
}
