// Stand-in for com.egeniq.support.app.Activity (maker's library): the support FragmentActivity.
package com.egeniq.support.app;

import android.support.v4.app.FragmentActivity;

public class Activity extends FragmentActivity {
}
