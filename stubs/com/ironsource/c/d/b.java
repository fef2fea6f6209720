/* Stand-in for the ad SDK's error (obfuscated name): b() is its message. */
package com.ironsource.c.d;

public class b {
    private final String message;
    public b(String message) { this.message = message; }
    public String b() { return message; }
}
