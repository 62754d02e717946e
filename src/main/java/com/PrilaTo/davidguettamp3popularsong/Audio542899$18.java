package com.PrilaTo.davidguettamp3popularsong;

final class Audio542899$18
  implements Runnable
{
  final Audio542899 this$0;
  final AudioItem val$item;

  Audio542899$18(Audio542899 paramAudio542899, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio542899;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null; this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
