package net.priretro.Animalringtones;

final class Audioplayer_1592311791_800f65de6a$17 implements Runnable {
	final Audioplayer_1592311791_800f65de6a owner;
	final AudioItem item;

	Audioplayer_1592311791_800f65de6a$17(Audioplayer_1592311791_800f65de6a owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
		owner.removeDialog(3);
		Audioplayer_1592311791_800f65de6a.access$4700(owner);
		Audioplayer_1592311791_800f65de6a.access$4900(owner);

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoText = "";
		owner.infoUrl = item.url;
		Audioplayer_1592311791_800f65de6a.access$4400(owner);

		owner.infoUpdated = true;

	    owner.showDialog(2);
    }
}
