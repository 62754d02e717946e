package com.PrilaTo.davidguettamp3popularsong;

/**
 * Passes track data for the captured item to the activity. Only error codes -3 and -1 are kept.
 */
final class Audio542899$16
  implements Downloads.Listener
{
  final Audio542899 this$0;
  final AudioItem val$item;

  Audio542899$16(Audio542899 paramAudio542899, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio542899;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackData(TrackData paramTrackData)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackData);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
