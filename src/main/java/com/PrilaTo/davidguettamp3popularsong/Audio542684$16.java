package com.PrilaTo.davidguettamp3popularsong;

/**
 * Forwards track data for the captured item and records selected download errors on the outer
 * instance.
 */
final class  Audio542684$16 implements Downloads.Listener
{
    final Audio542684 this$0;
    final AudioItem val$item;
    
    Audio542684$16(Audio542684 audio542684, AudioItem audioItem)
    {
        this$0 = audio542684;
        val$item = audioItem;
    }
    
    @Override
    public final void onTrackData(TrackData trackData)
    {
        this$0.showTrackInfo(val$item, trackData);
    }
    
    @Override
    public final void onError(String errorString, int error)
    {
        // Only error codes -3 and -1 store the message in errorMessage. Other codes are dropped
        // here.
        if(error == -3 || error == -1)
            this$0.lastBadUrl = errorString;
    }
}
