/* Stand-in for a Google+ people buffer (obfuscated "b"): a page of people, emptied on release. */
package com.google.android.gms.plus.a.a;

import java.util.ArrayList;
import java.util.List;

public class b {
    private final List<a_2> people;
    public b(List<a_2> people) { this.people = new ArrayList<>(people); }
    /** count */
    public int b() { return people.size(); }
    public a_2 b(int index) { return people.get(index); }
    /** release */
    public void c() { people.clear(); }
}
