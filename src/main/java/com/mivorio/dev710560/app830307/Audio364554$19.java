/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the audio
 * screen as the toast's Context.
 */
package com.mivorio.dev710560.app830307;

import android.widget.Toast;

final class Audio364554$19
  implements Runnable
{
  final Audio364554 audio;

  Audio364554$19(Audio364554 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
