package net.priretro.Animalringtones;

import android.widget.Toast;

final class Audioplayer_1592311791_800f65de6a$18 implements Runnable {
	final Audioplayer_1592311791_800f65de6a owner;

	Audioplayer_1592311791_800f65de6a$18(Audioplayer_1592311791_800f65de6a owner) {
		this.owner = owner;
	}

    @Override
    public final void run() {
 	   owner.removeDialog(3);
 	   Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
