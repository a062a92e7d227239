package net.ib.autalk.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import net.ib.autalk.log.Logger;

import java.io.File;

/**
 * Each path is set once per process, and only while it is empty.
 */
public class StorageUtils {
    public static String defaultPath;
    public static String recordPath = null;
    public static String cachePath = null;

    public static String getRecordPath() {
        return recordPath;
    }
    public static void initPaths(Context context) {

        Logger.error("MyStorage", "init");
        // Prefers the last writable external files dir. The internal files dir is used when no
        // external dir is writable, as with an empty array.
        if (TextUtils.isEmpty(defaultPath)) {
            File[] variousFiles = ContextCompat.getExternalFilesDirs(context, null);
            File validFile = null;
            // 뒤에서부터 쓰기 가능한 외부 디렉터리를 찾음
            for (int i = variousFiles.length - 1; i >= 0; i--) {
                validFile = variousFiles[i];
                if (validFile != null && validFile.canWrite()) {
                    break;
                }
            }

            if (null == validFile || !validFile.canWrite()) {
                defaultPath = context.getFilesDir().getAbsolutePath();
            } else {
                defaultPath = validFile.getAbsolutePath();
            }
            Logger.error("MyStorage", "DEFAULT_FILE_PATH = " + defaultPath); // DEBUG
        }
        if (TextUtils.isEmpty(recordPath)) {
            File recordFile = new File(defaultPath, "record");
            // 저장 디렉터리가 없다면 경로를 생성한다.
            if (!recordFile.exists()) {
                // mkdir creates only this last level, so defaultPath must already exist; its
                // result is ignored.
                recordFile.mkdir();
            }

            StorageUtils.recordPath = recordFile.getAbsolutePath();
        }
        if (TextUtils.isEmpty(cachePath)) {
            File cacheFile = new File(defaultPath, "cache");
            // 저장 디렉터리가 없다면 경로를 생성한다.
            if (!cacheFile.exists()) {
                cacheFile.mkdir();
            }

            StorageUtils.cachePath = cacheFile.getAbsolutePath();
        }
    }
}
