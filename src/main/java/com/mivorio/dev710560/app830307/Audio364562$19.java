/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364562$19
  implements Runnable
{
  final Audio364562 audio;

  Audio364562$19(Audio364562 audio)
  {
    this.audio = audio;
  }

  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
