package jp.co.dradania.exilimcore.commander;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A utility class for a broadcast receiver for "Commander" functionality.
 * This class defines action, extra key name constants.
 * This class also defines broadcast method to send commander intent.
 * "Commander" is that we send a command specified by an Integer value and
 * an optional {@code Bundle} to a receiving side to do some actions.
 */
public class CommanderUtil {

    // About intent action name...
    public static final String ACTION_COMMANDER = "COMMANDER";
    /**
     * The receiver reads extras under these keys, so renaming one breaks every sender and receiver
     * pair at once.
     */
    public static final String EXTRA_COMMAND    = "COMMAND";
    public static final String EXTRA_PARAMS     = "PARAMS";

    /**
     * The receiver uses this when the command extra is missing, so 0 should not be given a real
     * meaning.
     */
    public static final int NO_COMMAND = 0;

    /**
     * Broadcast a intent for commander.
     * @param context Context needed to send broadcast.
     * @param command Integer value for the command.
     * @param params Optional params, {@code null} is okay.
     */
    public void broadcast(Context context, int command, Bundle params) {
        Intent intent = new Intent(ACTION_COMMANDER);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_PARAMS, params);
        // Only receivers registered with LocalBroadcastManager in this process get this, not
        // receivers registered through Context.registerReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
