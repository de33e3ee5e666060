/*
 * Receives the Stop action's broadcast and asks the running merge service to stop.
 */
package shashank066.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeSplitStopBroadcast extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    DeSplitService.stopRequested = true;
  }
}
