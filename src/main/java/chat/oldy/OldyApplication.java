/*
 * On startup, initialises I18n, push delivery and tunnel state in that order, then registers two
 * activity lifecycle callbacks.
 */
package chat.oldy;

import android.app.Application;

public class OldyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        I18n.init(this);
        PushDelivery.init(this);
        TunnelStateRepository.init(this);
        registerActivityLifecycleCallbacks(new IncomingVideoUi());
        registerActivityLifecycleCallbacks(new DeviceUi());
    }
}
