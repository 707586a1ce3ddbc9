package com.mivorio.dev717264.app887920;

import android.widget.Toast;

final class Audio461184$19 implements Runnable {
	private final Audio461184 this$0;

	Audio461184$19(Audio461184 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
