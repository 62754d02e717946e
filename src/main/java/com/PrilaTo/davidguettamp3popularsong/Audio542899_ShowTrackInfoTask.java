/*
 * Runnable that ends an info lookup on Audio542899 without metadata: it closes dialog 3, clears
 * infoTask and pendingItem, fills title and description from the captured item and opens dialog 2.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542899_ShowTrackInfoTask
  implements Runnable
{
  final Audio542899 activity;
  final AudioItem item;

  Audio542899_ShowTrackInfoTask(Audio542899 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and stream become empty strings, as in the null branch of
    // Audio542899_InfoLoadCallback.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
