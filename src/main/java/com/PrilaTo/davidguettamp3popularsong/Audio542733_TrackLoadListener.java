package com.PrilaTo.davidguettamp3popularsong;

/**
 * Shows the Shoutcast status of a stream item in Audio542733 and remembers a failed stream.
 */
 final class Audio542733_TrackLoadListener implements Downloads.Listener {

        final Audio542733 audio;
private final AudioItem item;
		Audio542733_TrackLoadListener(final Audio542733 self, final AudioItem item) {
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
         * Keeps the stream URL for failure codes -3 and -1.
         */
        @Override
        public void onError(final String url, final int statusCode) {
            // Only these two codes keep the URL in lastBad7HtmlUri. Other failures leave the previous
            // value.
            if (statusCode == -3
                    || statusCode == -1) {
                audio.lastBad7HtmlUri = url;
            }
        }
    }
