package com.PrilaTo.davidguettamp3popularsong;

/**
 * Listener class split off from a method in Audio542733
 */
 final class Audio542733$16 implements Downloads.Listener {

        final Audio542733 audio;
private final AudioItem item;
		Audio542733$16(final Audio542733 self, final AudioItem item) {
		audio = self;
        this.item = item;
		}
        /**
         * Shows details of the track.
         * 
         * @param trackData
         *            Holds the retrieved track details
         */
        @Override
        public void onTrackData(final TrackData trackData) {
            // Uses the item captured at construction, not whatever the screen shows now.
            audio.showShoutcastTrackInfo(item, trackData);
        }

        /**
         * Keeps the returned text for failure codes -3 and -1.
         */
        @Override
        public void onError(final String html, final int statusCode) {
            // Only these two codes keep the text in lastBad7HtmlUri. Other failures leave the previous
            // value.
            if (statusCode == -3
                    || statusCode == -1) {
                audio.lastBad7HtmlUri = html;
            }
        }
    }
