/*
 * Closes dialog 3 of Audio542899 and shows a long toast that track info was unavailable; Toast
 * needs a thread with a Looper.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class Audio542899_InfoFailedTask
  implements Runnable
{
  final Audio542899 activity;

  Audio542899_InfoFailedTask(Audio542899 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
