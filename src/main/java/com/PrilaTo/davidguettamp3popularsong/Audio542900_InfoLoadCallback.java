/*
 * Receives track metadata for one item, closes dialog 3, fills Audio542900's track-info fields and
 * opens dialog 2. With null metadata, artist, album and year become empty. Title and description
 * always come from the item, the scroll position resets to the top, and infoTask and pendingItem
 * are cleared.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542900_InfoLoadCallback
	implements InfoCallback
{

	final Audio542900 outer;
	final AudioItem item;

	Audio542900_InfoLoadCallback(Audio542900 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		if(trackMetadata != null)
		{
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always emptied, so it never shows a value from an earlier track.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
