/* Stand-in for Google Play Games' Snapshot, which is its own contents here: a named save whose
 * bytes are written and read in memory until committed. While "unreadable" is set (only by a
 * test) reading fails as with a lost connection. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class Snapshot {
    public static boolean unreadable;
    public final String name;
    public byte[] data;
    public Snapshot(String name, byte[] data) { this.name = name; this.data = data; }
    /** its contents, which is itself here */
    public Snapshot getSnapshotContents() { return this; }
    public void writeBytes(byte[] bytes) { data = bytes.clone(); }
    public byte[] readFully() throws IOException {
        if (unreadable) throw new IOException("read failed");
        return data.clone();
    }
}
