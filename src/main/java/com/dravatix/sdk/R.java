package com.dravatix.sdk;

public final class R {
    public static final class drawable {
        public static final int dravatix_progress = 0x7f02009f;
        public static final int dravatix_thumb_disabled = 0x7f0200a4;
        public static final int dravatix_thumb_focused = 0x7f0200a5;
        public static final int dravatix_thumb_normal = 0x7f0200a6;
        public static final int dravatix_thumb_pressed = 0x7f0200a7;
    }
}
