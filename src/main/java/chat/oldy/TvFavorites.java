/*
 * Stores favourite channel ids as a string set in a preferences file named per owner. Lookups and
 * toggles read the stored set afresh each time.
 */
package chat.oldy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Account-local favourite TV channels. */
final class TvFavorites {
    final SharedPreferences prefs;

    TvFavorites(Context context, Vault vault) {
        String owner;
        // Owner is the account number when positive, else the nick, else guest, read under the
        // vault's lock.
        if (vault != null) {
            synchronized (vault) {
                long number = vault.data.optLong("account_number");
                owner = number > 0 ? Long.toString(number) :
                        (vault.nick().isEmpty() ? "guest" : vault.nick());
            }
        } else {
            owner = "guest";
        }
        prefs = context.getSharedPreferences("tv-favorites-" + owner, Context.MODE_PRIVATE);
    }

    Set<String> ids() {
        // Returns a copy, because the set from getStringSet must not be modified in place.
        return new HashSet<>(prefs.getStringSet("channels", Collections.emptySet()));
    }

    boolean has(String id) {
        return ids().contains(id);
    }

    void toggle(String id) {
        // Empty ids are ignored.
        if (id.isEmpty()) return;
        Set<String> items = ids();
        if (!items.remove(id)) items.add(id);
        prefs.edit().putStringSet("channels", items).apply();
    }
}
