package com.PrilaTo.davidguettamp3popularsong;

/**
 * Callback class split off from a method in Audio542733
 */
 final class Audio542733$17 implements InfoCallback {

        final Audio542733 audio;
        
		Audio542733$17(final Audio542733 self, final AudioItem item) {
		audio = self;
            this.item = item;
		}
private final AudioItem item;
        @Override
        public void onInfoLoaded(final TrackMetadata info) {
            // Dialog 3 goes and the fields are reset before dialog 2 is shown, so nothing from an
            // earlier track remains.
            audio.removeDialog(3);
            Audio542733.resetTrackInfo(audio);
            audio.trackInfoTitle = item.title;
            // Title and description always come from the item. A null info leaves the other fields
            // empty rather than null.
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
            Audio542733.populateTrackInfo(audio);
            audio.showingTrackInfo = true;
            Audio542733.dismissTrackInfo(audio);
            audio.showDialog(2);
        }
    }
