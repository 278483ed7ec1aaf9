// Stand-in for ExoPlayer 1's buffer allocator: the stand-in player keeps whole parts in memory.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(int individualAllocationSize, int initialAllocationCount) {
    }
}
