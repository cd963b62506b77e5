package com.quaritec.djanjingbanget.tiktokviral;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 glide)
    {
        // Prefer ARGB_8888 decoding, which uses four bytes per pixel and keeps alpha.
        glide.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
