package com.velnovex.TreasureSongsOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP.
 */
public final class FileTransfer {

    public interface ProgressListener {
        /**
         * The number of bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long processedBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * Sends a GET with the Accept header, refuses an error status or a Content-Type among the
     * unacceptable MIME types, then writes the body to the file. The listener hears the total
     * (-1 when the server gives none) before the body, and the progress after each chunk and at
     * the end.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[8192];
            long processed = 0, reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    processed += read;
                    if (processed - reported >= listener.getChunkSize()) {
                        reported = processed;
                        if (listener.onProgress(processed)) {
                            return;
                        }
                    }
                }
            }
            listener.onProgress(processed);
        } finally {
            connection.disconnect();
        }
    }
}
