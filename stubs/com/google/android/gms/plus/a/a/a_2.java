/* Stand-in for a Google+ person (obfuscated "a_2"): id, display name and image. */
package com.google.android.gms.plus.a.a;

public class a_2 {
    private final String id, name;
    private final Image image;
    public a_2(String id, String name, String imageUrl) { this.id = id; this.name = name; image = new Image(imageUrl); }
    /** id */
    public String h() { return id; }
    /** has a display name */
    public boolean g() { return name != null; }
    /** display name */
    public String f() { return name; }
    public Image i() { return image; }

    public static class Image {
        private final String url;
        Image(String url) { this.url = url; }
        /** url */
        public String f() { return url; }
    }
}
