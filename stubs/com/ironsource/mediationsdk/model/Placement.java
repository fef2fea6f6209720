/* Stand-in for the ad SDK's placement, com.ironsource.mediationsdk.model.Placement: the placement a reward is given for. */
package com.ironsource.mediationsdk.model;

public class Placement {
    public final String name;
    public Placement(String name) { this.name = name; }
}
