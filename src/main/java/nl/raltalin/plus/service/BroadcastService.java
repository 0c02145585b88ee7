/*
 * Wraps Android's LocalBroadcastManager so components in the same process can send and receive
 * intents for a fixed set of actions. Each action's intent action string is the class name plus
 * the enum constant's name. Senders call sendBroadcast with optional extras, listeners register
 * one receiver for one or more actions and later unregister that same receiver, and
 * isIntentForAction lets a receiver tell which action arrived.
 */
package nl.raltalin.plus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastService {

    private final Context _context;

    public static enum Action {
        SHOW_LOGIN,
        SHOW_PROFILE,
        CLOSE_MENU,
        CLOSE_TIMELINE
    };

    public static final String HIGHLIGHTED_FIELDS_KEY = BroadcastService.class.getName() + ".HIGHLIGHTED_FIELDS";

    public BroadcastService(Context context) {
        _context = context;
    }


    // internal helper methods
    private String _getActionName(Action action) {
        // Uses the runtime class, so the names only match between instances of the same class; for
        // example SHOW_LOGIN becomes "nl.raltalin.plus.service.BroadcastService.SHOW_LOGIN".
        return this.getClass().getName() + "." + action.name();
    }


    // public methods
    public boolean isIntentForAction(Intent intent, Action action) {
        return intent.getAction().equals(_getActionName(action));
    }

    public void sendBroadcast(Action action, Bundle extras) {
        Intent intent = new Intent(_getActionName(action));
        // A null bundle sends the intent with no extras.
        if(extras != null) {
            intent.putExtras(extras);
        }

        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, Action... actions) {
        IntentFilter filter = new IntentFilter();
        // One filter covers all given actions, so a single receiver gets every listed action and
        // must check which one arrived.
        for (Action action:actions) {
            filter.addAction(_getActionName(action));
        }

        LocalBroadcastManager.getInstance(_context).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(receiver);
    }

}
