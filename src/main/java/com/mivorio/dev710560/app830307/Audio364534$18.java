/*
 * Shows the track-info dialog for one AudioItem using only its title and description, after
 * removing dialog 3.
 */
package com.mivorio.dev710560.app830307;

final class Audio364534$18 implements Runnable
{
	final Audio364534 owner;
	final AudioItem item;

    Audio364534$18(Audio364534 audio364534, AudioItem audioitem) {
        super();
        owner = audio364534;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.prepareTrackInfoDialog();
        // Only title and description come from the item; every other field is cleared so the
        // dialog shows nothing left from a previous track.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
