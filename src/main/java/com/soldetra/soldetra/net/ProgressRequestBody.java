package com.soldetra.soldetra.net;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a file as a request body and reports the bytes written so far to the listener, if any.
 */
public class ProgressRequestBody extends RequestBody {
    private final MediaType contentType;
    private final File file;
    private final ProgressListener listener;

    public ProgressRequestBody(MediaType contentType, File file, ProgressListener listener) {
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = Okio.source(file);
        try {
            Buffer buffer = new Buffer();
            long written = 0;
            long read;
            while ((read = source.read(buffer, 8 * 1024)) != -1) {
                sink.write(buffer, read);
                written += read;
                if (listener != null) {
                    listener.onProgress(written, contentLength());
                }
            }
        } finally {
            source.close();
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }
}
