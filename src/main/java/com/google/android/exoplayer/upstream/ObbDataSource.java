/*
 * Opens the zip entry named after the '!/' in a jar: URI and streams it. The returned stream owns
 * the ZipFile and closes it when the stream itself is closed.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a video stored in an APK expansion (OBB) file, which is a zip, from a URI
 * jar:file://&lt;path of the .obb&gt;!/&lt;entry&gt;.
 */
public final class ObbDataSource implements DataSource {
    public ObbDataSource(Context context) {
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        // Splitting at most once keeps any later '!/' inside the entry name; a URI without '!/'
        // fails as not found.
        String[] parts = uri.getSchemeSpecificPart().split("!/", 2);
        if (parts.length < 2) throw new FileNotFoundException(uri.toString());
        ZipFile zip = new ZipFile(Uri.parse(parts[0]).getPath());
        ZipEntry entry = zip.getEntry(parts[1]);
        // The zip is closed here because no stream will own it.
        if (entry == null) {
            zip.close();
            throw new FileNotFoundException(parts[1] + " in " + parts[0]);
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }
}
