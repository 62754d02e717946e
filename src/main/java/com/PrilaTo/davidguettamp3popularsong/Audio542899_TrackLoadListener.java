/*
 * Passes track data for the captured item to the activity's showTrackInfo, and keeps the URL of a
 * failed load on the activity.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542899_TrackLoadListener
  implements Downloads.Listener
{
  final Audio542899 activity;
  final AudioItem item;

  Audio542899_TrackLoadListener(Audio542899 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackData(TrackData trackData)
  {
    this.activity.showTrackInfo(this.item, trackData);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Codes other than -3 and -1 are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadUrl = url;
  }
}
