package com.PrilaTo.davidguettamp3popularsong;

/**
 * Forwards track data for the captured item and records the URL of a failed stream on the
 * activity.
 */
final class  Audio542684_TrackLoadListener implements Downloads.Listener
{
    final Audio542684 activity;
    final AudioItem item;
    
    Audio542684_TrackLoadListener(Audio542684 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackData(TrackData trackData)
    {
        activity.showTrackInfo(item, trackData);
    }
    
    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 store the URL in lastBadUrl. Other codes are dropped here.
        if(code == -3 || code == -1)
            activity.lastBadUrl = url;
    }
}
