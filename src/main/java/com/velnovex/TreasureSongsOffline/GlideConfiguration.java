package com.velnovex.TreasureSongsOffline;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	@Override
	public final void a(f_2 builder) {
		// Asks Glide for full 32-bit ARGB_8888 bitmaps.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
