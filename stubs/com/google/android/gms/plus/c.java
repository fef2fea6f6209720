/* Stand-in for Google+ (obfuscated "c"): its API (c_3), the stand-in player's account (g) and
 * people (f): the player, and pages of the people the client holds, with a next-page token
 * where there are more. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.plus.a.a.a_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class c {
    public static final Scope c_3 = new Scope("plus");
    public static final String ACCOUNT = "player@example.com";
    public static final a_2 PLAYER = new a_2("player", "Player", "https://example.com/player.png");
    static final int PAGE = 5;

    public static final class g {
        /** account name */
        public static String a(com.google.android.gms.common.api.c client) { return ACCOUNT; }
    }

    public static final class f {
        /** the current person */
        public static a_2 a(com.google.android.gms.common.api.c client) { return PLAYER; }

        /** a page of the people held, from a page token (null for the first) */
        public static d<b.a_2> a(com.google.android.gms.common.api.c client, String token) {
            List<a_2> all = client.people;
            int from = token == null ? 0 : Integer.parseInt(token), to = Math.min(from + PAGE, all.size());
            return answer(all.subList(from, to), to < all.size() ? Integer.toString(to) : null);
        }

        /** the people held with these ids */
        public static d<b.a_2> a(com.google.android.gms.common.api.c client, String[] ids) {
            List<a_2> found = new ArrayList<>();
            for (a_2 p : client.people) if (Arrays.asList(ids).contains(p.h())) found.add(p);
            return answer(found, null);
        }

        private static d<b.a_2> answer(List<a_2> people, String next) {
            return new d<>(new b.a_2(new Status(0), new com.google.android.gms.plus.a.a.b(people), next));
        }
    }
}
