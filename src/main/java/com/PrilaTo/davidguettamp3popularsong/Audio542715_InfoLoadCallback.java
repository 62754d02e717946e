/*
 * Receives the metadata lookup result for the captured item. It closes dialog 3, takes title and
 * description from the item and artist, album and year from the metadata into Audio542715's
 * trackInfo fields, then opens dialog 2.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542715_InfoLoadCallback implements InfoCallback {
  final Audio542715 activity;
  final AudioItem item;

  Audio542715_InfoLoadCallback(Audio542715 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackMetadata) {
    // Dialog 3 is removed before dialog 2 is shown, which shows the fields filled here.
    activity.removeDialog(3);
    // Only metadataTask is cleared here; pendingItem is cleared just before dialog 2 is shown.
    activity.metadataTask = null;
    activity.trackInfoTitle = item.title;
    if (trackMetadata != null) {
      activity.trackInfoArtist = trackMetadata.artist;
      activity.trackInfoAlbum = trackMetadata.album;
      activity.trackInfoYear = trackMetadata.year;
    } else {
      // A null result blanks these with empty strings rather than keeping an earlier track's
      // values.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The stream field is cleared whatever the result.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }
}
