/*
 * Runnable that closes the activity's dialog with id 3 and then shows a long toast saying track
 * info could not be retrieved.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class Audio542715_InfoFailedTask implements Runnable {
  final Audio542715 activity;

  Audio542715_InfoFailedTask(Audio542715 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
