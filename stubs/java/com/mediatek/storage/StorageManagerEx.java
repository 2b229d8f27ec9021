// Stand-in for MTK's platform storage helper, which FmUtils.getStoragePath finds by reflection on
// MTK builds: the default path is the primary external storage.
package com.mediatek.storage;

import android.os.Environment;

public class StorageManagerEx {
    public static String getDefaultPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
