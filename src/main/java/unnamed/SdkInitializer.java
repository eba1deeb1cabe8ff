package unnamed;

import android.app.Application;

/**
 * Initialises the third-party SDKs once the privacy terms allow it. This build carries none that wait for them:
 * Fresco, the image pipeline, is set up with the app's image loading in DownloadHelper.init.
 */
public final class SdkInitializer {
    private static final SdkInitializer INSTANCE = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application app, boolean agreed) {
    }
}
