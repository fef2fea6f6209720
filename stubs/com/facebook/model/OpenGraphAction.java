/* Stand-in for the Facebook SDK's OpenGraphAction: an Open Graph action's properties. */
package com.facebook.model;

public class OpenGraphAction extends GraphObject {
    public static class Factory {
        public static OpenGraphAction createForPost() { return new OpenGraphAction(); }
    }
}
