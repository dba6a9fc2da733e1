/*
 * Ends the app by killing its own process id when run.
 */
package jp.co.dradania.gzeye.ui

import android.os.Process

internal object KillProcessRunnable: Runnable
{
    override fun run() = Process.killProcess(Process.myPid())
}
