/* Stand-in for the Facebook SDK's OpenGraphObject: an Open Graph object to be created with its
 * post, of the given type. */
package com.facebook.model;

public class OpenGraphObject extends GraphObject {
    public static class Factory {
        public static OpenGraphObject createForPost(String type) {
            OpenGraphObject o = new OpenGraphObject();
            o.setProperty("type", type);
            o.setProperty("create_object", true);
            return o;
        }
    }
}
