package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder under the name that GlideConfiguration uses, which no registry
 * serves. It holds only what the configuration sets: the decode format, in field g.
 */
public class f_2 {

    public DecodeFormat g = DecodeFormat.DEFAULT;
}
