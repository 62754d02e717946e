/*
 * Runnable for a failed track-info lookup: it closes dialog 3 on the given Audio542900 and shows a
 * long toast saying track info could not be fetched.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class Audio542900_InfoFailedTask
	implements Runnable
{

	final Audio542900 outer;

	Audio542900_InfoFailedTask(Audio542900 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
