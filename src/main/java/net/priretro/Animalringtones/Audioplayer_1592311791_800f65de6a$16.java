package net.priretro.Animalringtones;

final class Audioplayer_1592311791_800f65de6a$16 implements TrackInfoListener {
	final Audioplayer_1592311791_800f65de6a owner;
	final AudioItem item;
	
	Audioplayer_1592311791_800f65de6a$16(Audioplayer_1592311791_800f65de6a owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1592311791_800f65de6a.access$4700(owner);
		
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoComment = trackInfo.comment;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoComment = "";
		}
		// Cleared on every call so no text carries over from the previous item.
		owner.infoText = "";
		owner.infoUrl = item.url;
		Audioplayer_1592311791_800f65de6a.access$4400(owner);

		owner.infoUpdated = true;
		
		Audioplayer_1592311791_800f65de6a.access$4900(owner);
		owner.showDialog(2);
   }
}
