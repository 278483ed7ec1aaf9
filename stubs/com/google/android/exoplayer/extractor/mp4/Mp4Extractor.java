// Stand-in for ExoPlayer 1's MP4 extractor: reads the video track through the MP4 parser
// org.mp4parser:isoparser.
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.Extractor;

import org.mp4parser.Box;
import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.PixelAspectRationAtom;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.tools.ByteBufferByteChannel;
import org.mp4parser.tools.Path;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Mp4Extractor implements Extractor {
    @Override
    public boolean read(byte[] data, long offsetUs, SampleSource output) throws IOException {
        if (data.length < 8 || !"ftyp".equals(new String(data, 4, 4, StandardCharsets.US_ASCII))) return false;
        IsoFile file = new IsoFile(new ByteBufferByteChannel(data));
        for (Box trak : Path.<Box>getPaths((Container) file, "moov/trak")) {
            SampleDescriptionBox stsd = Path.getPath(trak, "mdia/minf/stbl/stsd");
            if (stsd == null || !(stsd.getSampleEntry() instanceof VisualSampleEntry entry)) continue;
            output.width = entry.getWidth();
            output.height = entry.getHeight();
            PixelAspectRationAtom pasp = Path.getPath((Container) entry, "pasp");
            output.pixelRatio = pasp == null ? 1 : (float) pasp.gethSpacing() / pasp.getvSpacing();
            MediaHeaderBox mdhd = Path.getPath(trak, "mdia/mdhd");
            TimeToSampleBox stts = Path.getPath(trak, "mdia/minf/stbl/stts");
            // Frame times come from stts decode deltas alone, without the ctts composition offsets
            // that ExoPlayer 1 applies, and only the first visual track is read.
            long time = 0;
            for (TimeToSampleBox.Entry sttsEntry : stts.getEntries()) {
                for (long i = 0; i < sttsEntry.getCount(); i++, time += sttsEntry.getDelta()) {
                    output.frameTimesUs.add(offsetUs + time * 1_000_000 / mdhd.getTimescale());
                }
            }
            output.bufferedUs = offsetUs + mdhd.getDuration() * 1_000_000 / mdhd.getTimescale();
            return true;
        }
        return false;
    }
}
