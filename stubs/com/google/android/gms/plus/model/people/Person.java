/* Stand-in for a Google+ Person: id, display name and image. */
package com.google.android.gms.plus.model.people;

/**
 * Concrete class here, whereas Play Services declares Person an interface.
 */
public class Person {
    private final String id, name;
    private final Image image;
    public Person(String id, String name, String imageUrl) { this.id = id; this.name = name; image = new Image(imageUrl); }
    public String getId() { return id; }
    public boolean hasDisplayName() { return name != null; }
    public String getDisplayName() { return name; }
    public Image getImage() { return image; }

    public static class Image {
        private final String url;
        Image(String url) { this.url = url; }
        public String getUrl() { return url; }
    }
}
