package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide's module interface under the name that GlideConfiguration implements, which
 * no registry serves: a module is handed the builder to configure.
 */
public interface a_2 {

    void a(f_2 builder);
}
