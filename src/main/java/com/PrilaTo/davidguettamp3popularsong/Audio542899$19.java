package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class Audio542899$19
  implements Runnable
{
  final Audio542899 this$0;

  Audio542899$19(Audio542899 paramAudio542899)
  {
    this.this$0 = paramAudio542899;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
