package jp.co.dradania.exilimcore.commander;

import android.os.Bundle;

/**
 * Interface for commands by {@link CommanderReceiver} are sent.
 */
public interface Commander {
    /**
     * Called when {@link CommanderReceiver} receives the command Intent.
     * @param command Integer value for a command.
     * @param params An command-specific effective pack to be able to include in a command.
     */
    void onObeyCommand(int command, Bundle params);
}
