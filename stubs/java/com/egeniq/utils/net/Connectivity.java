// Stand-in for com.egeniq.utils.net.Connectivity (maker's library): only constructed by the app, no member is used.
package com.egeniq.utils.net;

import android.content.Context;

public class Connectivity {

	public Connectivity(Context context) {
	}
}
