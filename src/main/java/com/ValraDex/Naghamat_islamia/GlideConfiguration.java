package com.ValraDex.Naghamat_islamia;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images at full 32-bit ARGB quality instead of a lower-memory format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
