// Stand-in for Google Play services' Asset: carries the bytes of the file it was made from. As with
// the real one, the descriptor stays the caller's to close.
package com.google.android.gms.wearable;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromFd(ParcelFileDescriptor fd) {
        try {
            return new Asset(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
