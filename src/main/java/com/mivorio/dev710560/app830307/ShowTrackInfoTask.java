/*
 * Runnable that shows the owner's track info dialog for an item without extra metadata: it removes
 * dialog 3, hides loading, fills title and description from the item, blanks the rest and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app830307;

final class ShowTrackInfoTask implements Runnable {
	final Audio364503 owner;

	final AudioItem item;
	
	ShowTrackInfoTask(Audio364503 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
			owner.removeDialog(3);
					
			owner.hideTrackInfoLoading();
			owner.prepareTrackInfoDialog();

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
