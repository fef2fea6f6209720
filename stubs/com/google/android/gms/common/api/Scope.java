/* Stand-in for Google Play services' Scope: an API or OAuth scope by name. */
package com.google.android.gms.common.api;

public class Scope {
    public final String name;
    public Scope(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
