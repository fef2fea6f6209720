/* Stand-in for the Kiip SDK's poptart: a reward (content and quantity) with an optional notification. */
package me.kiip.sdk;

public class Poptart {
    final String content;
    final int quantity;
    private Object notification = "notification";

    Poptart(String content, int quantity) { this.content = content; this.quantity = quantity; }

    public void setNotification(Object notification) { this.notification = notification; }

    @Override public String toString() { return content + " x" + quantity + (notification == null ? "" : " +notification"); }
}
