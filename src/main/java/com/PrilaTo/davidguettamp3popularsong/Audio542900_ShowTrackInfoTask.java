/*
 * Opens the track-info dialog for one item without any metadata. It closes dialog 3, clears
 * infoTask and pendingItem, empties artist, album, year and shoutcast, and takes title and
 * description from the item before showing dialog 2.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542900_ShowTrackInfoTask
	implements Runnable
{

	final Audio542900 outer;
	final AudioItem item;

	Audio542900_ShowTrackInfoTask(Audio542900 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
