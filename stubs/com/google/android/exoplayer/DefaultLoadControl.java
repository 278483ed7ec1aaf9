// Stand-in for ExoPlayer 1's load control: the stand-in player loads one part at a time.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl {
    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
