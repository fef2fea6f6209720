/* Stand-in for the ad SDK's placement (obfuscated name): the placement a reward is given for. */
package com.ironsource.c.e;

public class k {
    public final String name;
    public k(String name) { this.name = name; }
}
