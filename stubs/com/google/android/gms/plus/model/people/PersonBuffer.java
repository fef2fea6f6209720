/* Stand-in for a Google+ PersonBuffer: a page of people, emptied on release. */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public class PersonBuffer {
    private final List<Person> people;
    public PersonBuffer(List<Person> people) { this.people = new ArrayList<>(people); }
    public int getCount() { return people.size(); }
    public Person get(int index) { return people.get(index); }
    public void release() { people.clear(); }
}
