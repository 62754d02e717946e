/*
 * Fills the track-info fields of Audio542733 from the fetched metadata and the item, then removes
 * dialog 3 and shows dialog 2. A null info sets artist, album and year to empty strings rather
 * than null, while the title and description come from the item in both cases.
 */
package com.PrilaTo.davidguettamp3popularsong;

/**
 * Fills the track info of Audio542733 from the tags of a file item.
 */
 final class Audio542733_InfoLoadCallback implements InfoCallback {

        final Audio542733 audio;
        
		Audio542733_InfoLoadCallback(final Audio542733 self, final AudioItem item) {
		audio = self;
            this.item = item;
		}
private final AudioItem item;
        @Override
        public void onTrackInfo(final TrackMetadata info) {
            audio.removeDialog(3);
            // Clearing the pending task and item marks the lookup as finished.
            audio.trackInfoTask = null; audio.trackInfoItem = null;
            audio.trackInfoTitle = item.title;
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // The scroll position restarts at 0 for each newly shown track.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
