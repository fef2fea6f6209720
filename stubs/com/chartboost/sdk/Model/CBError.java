/* Stand-in for the Chartboost SDK's error kinds; the stand-in SDK never fails a load. */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {}
}
