/*
 * Makes the same field updates as Audio542733_InfoLoadCallback but without metadata: artist,
 * album, year and Shoutcast text become empty strings, the title and description come from the
 * item, and dialog 3 is removed before dialog 2 is shown.
 */
package com.PrilaTo.davidguettamp3popularsong;

/**
 * Shows the track info of Audio542733 from the item alone.
 */
 final class Audio542733_ShowTrackInfoTask implements Runnable {

        final Audio542733 audio;
private final AudioItem item;
		Audio542733_ShowTrackInfoTask(final Audio542733 self, final AudioItem item) {
		audio = self;
            this.item = item;
		}

        @Override
        public void run() {
            audio.removeDialog(3);
            // Clearing these marks that no lookup is pending any more.
            audio.trackInfoTask = null; audio.trackInfoItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
