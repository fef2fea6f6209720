/* Stand-in for Google+ People.LoadPeopleResult: status, a page of people and the
 * next page's token. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.PersonBuffer;

public final class People {
    public static class LoadPeopleResult {
        private final Status status;
        private final PersonBuffer people;
        private final String next;
        public LoadPeopleResult(Status status, PersonBuffer people, String next) { this.status = status; this.people = people; this.next = next; }
        public Status getStatus() { return status; }
        public PersonBuffer getPersonBuffer() { return people; }
        public String getNextPageToken() { return next; }
    }
}
