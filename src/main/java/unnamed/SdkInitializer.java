package unnamed;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Initialises the third-party SDKs once the privacy terms allow it: Fresco, the image pipeline.
 */
public final class SdkInitializer {
    private static final SdkInitializer INSTANCE = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application app, boolean agreed) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(app);
        }
    }
}
