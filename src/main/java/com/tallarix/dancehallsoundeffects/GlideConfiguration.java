package com.tallarix.dancehallsoundeffects;

import unnamed.kd;
import unnamed.kq;
import unnamed.qf;

public class GlideConfiguration implements qf {
    @Override
    public final void a(kd builder) {
        // Only field g is set; every other builder setting is left untouched.
        builder.g = kq.PREFER_ARGB_8888;
    }
}
