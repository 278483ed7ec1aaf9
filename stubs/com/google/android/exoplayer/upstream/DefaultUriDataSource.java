// Stand-in for ExoPlayer 1's URI data source: opens file paths, file:// and http(s):// URIs.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements DataSource {
    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        this(context, userAgent);
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        // Any other scheme, such as asset or content, is read as a file path, while ExoPlayer 1
        // gives those schemes their own data sources.
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            try (InputStream in = connection.getInputStream()) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + uri + ": " + e.getMessage());
        }
    }
}
