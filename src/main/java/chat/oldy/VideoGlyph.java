package chat.oldy;

/**
 * 24dp white camera icon (the UiIcon "video" glyph) for the call button.
 */
final class VideoGlyph extends GenreGlyph {
    VideoGlyph(MainActivity activity) {
        super(activity, "video", 0xffffffff, 24);
    }
}
