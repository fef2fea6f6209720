/* Stand-in for Google+ Plus: its API, the stand-in player's account (AccountApi) and
 * people (PeopleApi): the player, and pages of the people the client holds, with a next-page token
 * where there are more. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Plus {
    public static final Scope API = new Scope("plus");
    public static final String ACCOUNT = "player@example.com";
    public static final Person PLAYER = new Person("player", "Player", "https://example.com/player.png");
    static final int PAGE = 5;

    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) { return ACCOUNT; }
    }

    public static final class PeopleApi {
        public static Person getCurrentPerson(GoogleApiClient client) { return PLAYER; }

        /** a page of the people held, from a page token (null for the first) */
        public static PendingResult<People.LoadPeopleResult> loadVisible(GoogleApiClient client, String token) {
            List<Person> all = client.people;
            int from = token == null ? 0 : Integer.parseInt(token), to = Math.min(from + PAGE, all.size());
            return answer(all.subList(from, to), to < all.size() ? Integer.toString(to) : null);
        }

        /** the people held with these ids */
        public static PendingResult<People.LoadPeopleResult> load(GoogleApiClient client, String[] ids) {
            List<Person> found = new ArrayList<>();
            for (Person p : client.people) if (Arrays.asList(ids).contains(p.getId())) found.add(p);
            return answer(found, null);
        }

        private static PendingResult<People.LoadPeopleResult> answer(List<Person> people, String next) {
            return new PendingResult<>(new People.LoadPeopleResult(new Status(0), new PersonBuffer(people), next));
        }
    }
}
