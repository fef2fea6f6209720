/* Stand-in for the APK Expansion Zip Library's ZipResourceFile: opens the expansion zip and
 * hands out an entry's stream, whose available() is the entry's uncompressed size. */
package com.android.vending.expansion.zipfile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile zip;

    public ZipResourceFile(String zipPath) throws IOException {
        zip = new ZipFile(zipPath);
    }

    public InputStream getInputStream(String entryName) throws IOException {
        final ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            long read = 0;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) read++;
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) read += n;
                return n;
            }

            @Override
            public int available() {
                return (int) (entry.getSize() - read);
            }
        };
    }
}
