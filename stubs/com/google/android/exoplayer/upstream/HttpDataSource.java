// Stand-in for ExoPlayer 1's HTTP data source: only its exception, which DefaultUriDataSource throws
// when an HTTP request fails.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource {
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }
    }
}
