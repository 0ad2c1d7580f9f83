package chat.oldy;

/** The owner-only game "shards": WordGameActivity runs the owner check, as for every key outside GameAccess.PUBLIC. */
public final class ShardsGameActivity extends WordGameActivity {
    @Override
    String gameId() {
        return "shards";
    }
}
