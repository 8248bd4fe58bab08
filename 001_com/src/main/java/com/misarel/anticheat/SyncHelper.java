/*
 * Starts background sync tasks and saves downloaded streams into the app's private files
 * directory.
 */
package com.misarel.anticheat;

import android.content.Context;

import com.misarel.acsdk.api.CheatingItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class SyncHelper {
    /**
     * Type 0 checks for and downloads the library, and type 1 reports detected items; as with any
     * AsyncTask, execute must be called on the main thread.
     */
    public static void startSync(Context context, ResultCallback callback, int type, List<CheatingItem> list) {
        new SyncTask(context, callback, type, list).execute();
    }

    /**
     * path is a plain file name in the private files directory, and MODE_PRIVATE replaces any
     * existing file. Returns true after copying and closing both streams. On an I/O error it
     * deletes the partial file, if the output was opened, and returns false.
     */
    public static boolean saveStream(Context ctx, InputStream inputStream, String path) {
        OutputStream outputStream = null;
        try {

            outputStream = ctx.openFileOutput(path, Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int length;
            while (true) {
                length = inputStream.read(buffer);
                if (length == -1)
                    break;
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();

            outputStream.close();
            return true;
        } catch (IOException e) {
            // a partly written file is not kept
            try {
                if (outputStream != null) {
                    ctx.deleteFile(path);
                    outputStream.close();
                }
                inputStream.close();
            } catch (IOException closeError) {
            }
        }
        return false;
    }
}
