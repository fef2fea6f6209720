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
    /** contents */
    public Snapshot c() { return this; }
    /** write bytes */
    public void a(byte[] bytes) { data = bytes.clone(); }
    /** read fully */
    public byte[] d() throws IOException {
        if (unreadable) throw new IOException("read failed");
        return data.clone();
    }
}
