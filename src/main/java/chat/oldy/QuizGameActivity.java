package chat.oldy;

// Reuses WordGameActivity; only the game id differs.
public final class QuizGameActivity extends WordGameActivity {
    /**
     * "quiz" is the only difference from WordGameActivity.
     */
    @Override String gameId() { return "quiz"; }
}
