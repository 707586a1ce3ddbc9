/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461182$19 implements java.lang.Runnable {
	Audio461182$19(Audio461182 paramMain) {
		this.outer = paramMain;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info, 1)
				.show();
	}

	final Audio461182 outer;
}
