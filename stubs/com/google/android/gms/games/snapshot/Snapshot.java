/* Stand-in for Google Play Games' Snapshot, which is its own contents here: a named save whose
 * bytes are written and read in memory until committed. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class Snapshot {
    public final String name;
    public byte[] data;
    public Snapshot(String name, byte[] data) { this.name = name; this.data = data; }
    /** contents */
    public Snapshot c() { return this; }
    /** write bytes */
    public void a(byte[] bytes) { data = bytes.clone(); }
    /** read fully */
    public byte[] d() throws IOException { return data.clone(); }
}
