package net.priretro.Animalringtones;

/**
 * Tracks the download for one item and hands the result back to owner together with that item.
 */
final class Audioplayer_1592311791_800f65de6a$15 implements DownloadClient.DownloadListener {
	final Audioplayer_1592311791_800f65de6a owner;
	final AudioItem item;
	
	Audioplayer_1592311791_800f65de6a$15(Audioplayer_1592311791_800f65de6a owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadStatus(String url, int status) {
		// Only these two status codes record the URL. Any other status leaves documentUrl
		// unchanged.
		if (status == -3 || status == -1) {
			owner.documentUrl = url;
		}
	}

    @Override
    public final void onDownloadResult(DownloadResult dlResult) {
    	Audioplayer_1592311791_800f65de6a.access$2700(owner, item, dlResult);
    }
}
