/*
 * Asks the media scanner to index one file and, when deleteIfEmpty is 1, afterwards deletes the
 * file if it is zero-length and removes the media store row the scan produced. The constructor
 * connects at once, onMediaScannerConnected starts the scan, and onScanCompleted disconnects
 * before cleaning up, so one instance serves a single scan.
 */
package com.tallevel.voicechanger.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.io.File;

public class TempFileMediaScanner implements MediaScannerConnectionClient {
    private MediaScannerConnection scanner;
    private File file;
    private int deleteIfEmpty;
    private Context context;

    public TempFileMediaScanner(Context context, File file, int deleteIfEmpty) {
        this.file = file;
        this.context = context;
        this.deleteIfEmpty = deleteIfEmpty;
        this.scanner = new MediaScannerConnection(context, this);
        this.scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type leaves the scanner to infer the type from the file extension.
        this.scanner.scanFile(this.file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        this.scanner.disconnect();

        if (this.deleteIfEmpty == 1) {
            //Delete file if is empty and exists
            if (this.file != null && this.file.exists() && this.file.isFile() && this.file.length() == 0)
                this.file.delete();

            //Delete the media reference
            if (uri != null)
                this.context.getContentResolver().delete(uri, null, null);
        }
    }
}
