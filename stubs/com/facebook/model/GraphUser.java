/* Stand-in for the Facebook SDK's GraphUser: a user's "id" and "name" properties. */
package com.facebook.model;

public class GraphUser extends GraphObject {
    public String getId() { return (String) properties.get("id"); }

    public String getName() { return (String) properties.get("name"); }
}
