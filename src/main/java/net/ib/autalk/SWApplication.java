package net.ib.autalk;

import android.app.Application;

import net.ib.autalk.sound.SoundFileManager;
import net.ib.autalk.utils.StorageUtils;

/**
 * The application: prepares the storage folders and the call sounds once per process.
 */
public class SWApplication extends Application {

    /**
     * Longest a talk may last, in milliseconds, before the call code's watchdog hangs it up. The
     * talk screen's counter cuts a talk at 60 s too.
     */
    public static long maxSpeakTime = 60000L;

    @Override
    public void onCreate() {
        super.onCreate();
        StorageUtils.initPaths(this);
        SoundFileManager.getInstance().copySoundFiles(this);
    }

}
