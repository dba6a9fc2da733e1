package jp.co.dradania.exilimcore.commander;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter;

/**
 * Use this receiver to obey commands which are sent by
 * {@link CommanderUtil#broadcast(Context, int, Bundle)}.
 * Received commands are passed to
 * {@link Commander#onObeyCommand(int, Bundle)}.
 */
public class CommanderReceiver extends BroadcastReceiverWithFilter {

    private static final String TAG = CommanderReceiver.class.getSimpleName();

    private final Commander mCommander;

    /**
     * Constructor.
     * @param commander Target implementation class of {@code Commander} interface.
     *                  Target is Activity or Service in most cases.
     *                  Commands are callbacked to
     *                  {@link Commander#onObeyCommand(int, Bundle)} method.
     */
    public CommanderReceiver(Commander commander) {
        mCommander = commander;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null action makes this String switch throw NullPointerException, so it never reaches
        // the default branch.
        switch (action) {
            case CommanderUtil.ACTION_COMMANDER:
                // A sender that leaves out the command extra still reaches onObeyCommand, with
                // NO_COMMAND (0) as the command.
                int command = intent.getIntExtra(CommanderUtil.EXTRA_COMMAND,
                        CommanderUtil.NO_COMMAND);
                // This is null when the sender passed no params, so implementations of
                // onObeyCommand must accept a null Bundle.
                Bundle params = intent.getBundleExtra(CommanderUtil.EXTRA_PARAMS);
                mCommander.onObeyCommand(command, params);
                break;
            default:
                Log.w(TAG, "Unknown action: \"" + action + "\"");
                break;
        }
    }

    @Override
    public IntentFilter filter() {
        return filterWithActions(CommanderUtil.ACTION_COMMANDER);
    }

}
