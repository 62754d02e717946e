/*
 * Download callback bound to one activity and one AudioItem: received track data is shown for that
 * item, and some errors record the failing URL.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542715_TrackLoadListener implements Downloads.Listener {
  final Audio542715 activity;
  final AudioItem item;

  Audio542715_TrackLoadListener(Audio542715 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackData(TrackData trackData) {
    activity.showTrackInfo(item, trackData);
  }

  @Override
  public final void onError(String trackUrl, int exceptionType) {
    // Only error types -3 and -1 set lastBadUrl; any other type is ignored and leaves it
    // unchanged.
    if (exceptionType == -3 || exceptionType == -1) {
      activity.lastBadUrl = trackUrl;
    }
  }
}
