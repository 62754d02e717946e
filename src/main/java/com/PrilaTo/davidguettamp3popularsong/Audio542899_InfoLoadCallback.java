/*
 * Handles a finished info lookup for one item: it removes dialog 3, clears infoTask and
 * pendingItem, fills the activity's trackInfo fields from the item and metadata, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542899_InfoLoadCallback
  implements InfoCallback
{
  final Audio542899 activity;
  final AudioItem item;

  Audio542899_InfoLoadCallback(Audio542899 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result sets artist, album and year to "", so no value from an earlier item is left in
    // them.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
