// Stand-in for Mozilla GeckoView (org.mozilla.geckoview), which is not served here and needs its native
// engine: only the members YouTubeBrowser82Activity and GoogleSignInRecovery use. It renders nothing.
package org.mozilla.geckoview;

import java.util.List;

/**
 * Records what it is told (open, close, the last address, active and focused) and keeps its
 * delegates; no page is ever loaded, so no delegate is called.
 */
public class GeckoSession {
    final GeckoSessionSettings settings;
    GeckoRuntime runtime;
    boolean open, active, focused;
    String uri;
    NavigationDelegate navigation;
    ProgressDelegate progress;
    PromptDelegate prompt;
    ContentDelegate content;
    MediaSession.Delegate media;

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings; }

    /**
     * Unlike GeckoView, which throws when open is called on a session that is already open, this
     * stub just records the runtime again.
     */
    public void open(GeckoRuntime runtime) { this.runtime = runtime; open = true; }
    /**
     * Here close only clears the flag; the runtime is kept and nothing is released.
     */
    public void close() { open = false; }
    public void loadUri(String uri) { this.uri = uri; }
    public void setActive(boolean active) { this.active = active; }
    public void setFocused(boolean focused) { this.focused = focused; }
    /**
     * Both do nothing here, while GeckoView steps back in the session history and leaves full
     * screen.
     */
    public void goBack() {}
    public void exitFullScreen() {}

    public void setNavigationDelegate(NavigationDelegate delegate) { navigation = delegate; }
    public void setProgressDelegate(ProgressDelegate delegate) { progress = delegate; }
    public void setPromptDelegate(PromptDelegate delegate) { prompt = delegate; }
    public PromptDelegate getPromptDelegate() { return prompt; }
    public void setContentDelegate(ContentDelegate delegate) { content = delegate; }
    public void setMediaSessionDelegate(MediaSession.Delegate delegate) { media = delegate; }

    public interface PermissionDelegate {
        class ContentPermission {}
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public String uri;
            public boolean hasUserGesture;
        }

        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) { return null; }
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }
    }

    public interface ProgressDelegate {
        class SecurityInformation {
            public boolean isSecure;
        }

        default void onPageStart(GeckoSession session, String url) {}
        default void onProgressChange(GeckoSession session, int progress) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {}
    }

    public interface ContentDelegate {
        default void onCloseRequest(GeckoSession session) {}
        default void onFocusRequest(GeckoSession session) {}
        default void onFullScreen(GeckoSession session, boolean fullScreen) {}
    }

    public interface PromptDelegate {
        /** The answer to a prompt: what was chosen or typed, or null when dismissed. */
        final class PromptResponse {
            final Object value;

            PromptResponse(Object value) { this.value = value; }
        }

        class BasePrompt {
            public String title;

            public PromptResponse dismiss() { return new PromptResponse(null); }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type {
                public static final int MULTIPLE = 3;
            }

            public static class Choice {
                public Choice[] items;
                public boolean separator, selected, disabled;
                public String label, id;
            }

            public Choice[] choices;
            public int type;

            public PromptResponse confirm(String selectedId) { return new PromptResponse(selectedId); }
            public PromptResponse confirm(String[] selectedIds) { return new PromptResponse(selectedIds); }
        }

        class AuthPrompt extends BasePrompt {
            public static class AuthOptions {
                public static class Flags {
                    public static final int PROXY = 2;
                }

                public int flags;
                public String uri;
            }

            public AuthOptions authOptions;

            public PromptResponse confirm(String username, String password) {
                return new PromptResponse(new String[]{username, password});
            }
        }

        class AlertPrompt extends BasePrompt {
            public String message;
        }

        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }
    }
}
