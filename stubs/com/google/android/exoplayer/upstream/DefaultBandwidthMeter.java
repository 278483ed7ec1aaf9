// Stand-in for ExoPlayer 1's bandwidth meter: the stand-in plays no adaptive streams.
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter {
}
