/*
 * Runnable that shows dialog 2 for the captured item without metadata. It closes dialog 3, clears
 * metadataTask and pendingItem, and blanks every field except title and description.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542715_ShowTrackInfoTask implements Runnable {
  final Audio542715 activity;
  final AudioItem item;

  Audio542715_ShowTrackInfoTask(Audio542715 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.metadataTask = null; activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll offset returns to 0, and showingTrackInfo is set before showDialog(2) runs.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
