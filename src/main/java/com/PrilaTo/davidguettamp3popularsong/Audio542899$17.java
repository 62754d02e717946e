package com.PrilaTo.davidguettamp3popularsong;

final class Audio542899$17
  implements InfoCallback
{
  final Audio542899 this$0;
  final AudioItem val$item;

  Audio542899$17(Audio542899 paramAudio542899, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio542899;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata paramTrackMetadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null; this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null metadata result clears artist, album and year, so no values from an earlier track
    // remain.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    // Title and description always come from the item; metadata only fills artist, album and year.
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
