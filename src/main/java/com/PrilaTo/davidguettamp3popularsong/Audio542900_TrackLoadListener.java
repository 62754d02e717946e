/*
 * Download listener tied to one item: track data goes to showTrackInfo with that item, and some
 * errors record the failing URL in lastBadUrl.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542900_TrackLoadListener implements Downloads.Listener {
	final Audio542900 outer;
	final AudioItem item;

	Audio542900_TrackLoadListener(Audio542900 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackData(TrackData data)
	{
		// The item captured at construction is passed along, so the data is shown against the
		// track that asked for it.
		outer.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Only statuses -3 and -1 keep the URL; all others are ignored.
		if(status == -3 || status == -1)
		{
			outer.lastBadUrl = url;
		}
	}
}
