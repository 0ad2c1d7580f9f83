// Stand-in for Mozilla GeckoView (org.mozilla.geckoview), which is not served here and needs its native
// engine: only the members YouTubeBrowser82Activity and GoogleSignInRecovery use. It renders nothing.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty frame that holds the session it is given. */
public class GeckoView extends FrameLayout {
    GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public void setSession(GeckoSession session) { this.session = session; }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }
}
