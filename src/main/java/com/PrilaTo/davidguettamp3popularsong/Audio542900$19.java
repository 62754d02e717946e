package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio542900$19
	implements Runnable
{

	final Audio542900 outer;

	Audio542900$19(Audio542900 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
