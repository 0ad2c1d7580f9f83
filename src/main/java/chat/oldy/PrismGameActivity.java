/*
 * Runs the word game under the id "prism"; all other behaviour comes from WordGameActivity.
 */
package chat.oldy;

public final class PrismGameActivity extends WordGameActivity {
    @Override
    String gameId() {
        return "prism";
    }
}
