/*
 * Records each uncaught exception as text in a private app file, then passes it on to the handler
 * that was the default when this object was built. uncaughtException turns the stack trace, plus
 * three device-info frames, into a string. appendCrash reads the file with fetchStr, parses it as
 * a JSON object whose "app_crash" array lists earlier traces, appends the new trace, and has save
 * rewrite the whole file. The file grows by one entry per crash and nothing here removes entries.
 */
package neo.container.impl;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未捕获异常的处理类
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String FILE_APP_CRASH = "app_crash";
    private static final String KEY_APP_CRASH = "app_crash";
    private static final String ACTION_APP_CRASH = "app_crash";

    /** 系统默认的UncaughtException处理类 */
    private Thread.UncaughtExceptionHandler defaultUEH;

    /** 用于读写崩溃记录文件 */
    private Context ctx;

    /** 构造函数 */
    public CrashHandler(Context ctx)
    {
        this.ctx = ctx;
        // Captures the handler in place at construction; every crash is forwarded to it after
        // being recorded, so the usual handling still follows.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }


    /**
     * 读取字符串
     *
     * @param fileName
     * @return 文件内容，文件不存在或读取失败时为null
     */
    public static String fetchStr(Context ctx, String fileName) {

        // Returns null when the file is absent, and also when reading throws IOException, because
        // str is set only after the whole stream has been read.
        InputStream ins = null;
        try {
            ins = ctx.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            return null;
        }

        String str = null;
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();
            // Reads 8192 bytes at a time until read stops returning a positive count; for example,
            // a 20000-byte file takes reads of 8192, 8192 and 3616 bytes.
            byte[] buff = new byte[8192];
            int ret = 0;
            while ((ret = ins.read(buff)) > 0) {
                baos.write(buff, 0, ret);
            }

            // Decodes only after all chunks are joined, so a multi-byte UTF-8 character split
            // across two reads is still decoded whole.
            str = baos.toString("UTF-8");
        } catch (IOException e) {

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                ins.close();
            } catch (Exception ex) {
            }
            try {
                baos.close();
            } catch (Exception ex) {
            }
        }

        return str;
    }


    /**
     * 在log中附加字符串
     */
    private void appendCrash(String crash)
    {
        // A missing or unreadable file and text that is not valid JSON both lead to a fresh object
        // with an empty array, so entries in an unparsable file are lost when it is rewritten.
        String str = fetchStr(ctx, FILE_APP_CRASH);
        JSONObject obj = null;
        if(str == null)
        {
            obj = new JSONObject();
            try {
                obj.put(KEY_APP_CRASH, new JSONArray());
            }
            catch (JSONException e) {
            }
        }
        else
        {
            try {
                // An empty file comes back as "", not null; JSONObject rejects it, so it takes the
                // same fresh-object path as a missing file.
                obj = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
                obj = new JSONObject();
                try {
                    obj.put(KEY_APP_CRASH, new JSONArray());
                }
                catch (JSONException ex) {
                }
            }

        }

        // After a successful parse the array comes from the stored object, so the new trace goes
        // after all existing ones.
        JSONArray arr = obj.optJSONArray(KEY_APP_CRASH);
        arr.put(crash);


        // Rewrites the whole file with the updated object rather than appending bytes, keeping it
        // one JSON document.
        save(FILE_APP_CRASH, obj.toString(), "collector");
    }

    /**
     * 写文件
     *
     * @param fileName
     * @param str
     */
    public boolean save(String fileName, String str, String actCode) {
        OutputStream os = null;
        boolean ok = false;
        try {
            // MODE_PRIVATE replaces any existing content and keeps the file private to the app.
            os = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);

            os.write(str.getBytes());
            os.flush();
            os.close();
            // ok becomes true only after write, flush and close all return; any exception leaves
            // it false and is printed rather than thrown.
            ok = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            try
            {
                // Closes the stream in case an exception left it open; os is null only when
                // opening failed.
                if (os != null) {
                    os.close();
                }
            }
            catch(IOException e)
            {
            }
        }

        return ok;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // 在堆栈末尾附加设备信息
        StackTraceElement[] arr = ex.getStackTrace();
        // Three extra slots hold device details as pseudo-frames with class "Android" and line -1.
        // A 10-frame trace becomes 13 elements, with model, release and fingerprint at indexes 10,
        // 11 and 12.
        StackTraceElement[] arr2 = new StackTraceElement[arr.length+3];
        System.arraycopy(arr, 0, arr2, 0, arr.length);
        arr2[arr.length] = new StackTraceElement("Android", "MODEL", android.os.Build.MODEL, -1);
        arr2[arr.length+1] = new StackTraceElement("Android", "VERSION", android.os.Build.VERSION.RELEASE, -1);
        arr2[arr.length+2] = new StackTraceElement("Android", "FINGERPRINT", Build.FINGERPRINT, -1);
        // Replacing the trace on ex itself means the default handler also sees the device frames.
        ex.setStackTrace(arr2);
        ex.printStackTrace(pw);
        String result = sw.toString();
        pw.close();

        // Saved before forwarding, so the file already holds this crash when the default handler
        // runs.
        appendCrash(result);

        defaultUEH.uncaughtException(thread, ex);
    }


}
