/*
 * Plays the shared WordGameActivity game under the id "svyazi".
 */
package chat.oldy;

public final class SvyaziGameActivity extends WordGameActivity {
    @Override
    String gameId() {
        return "svyazi";
    }
}
