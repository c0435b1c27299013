/*
 * Gathers device and system details as text. The four instance getters run fixed shell commands
 * (cat of /proc/cpuinfo and /proc/version, netcfg, df) through the private CMDExecute runner and
 * return whatever the process printed. The static Get_System_ID joins three identifiers with
 * commas: the telephony device ID, the ANDROID_ID setting, and a per-install UUID kept in a file
 * in the app's files directory. A missing identifier appears as the text "null", and failures are
 * swallowed rather than thrown.
 */
package com.evvino.lsp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class System_Info_Function {
    private Context mcontext;

    public System_Info_Function(Context context) {
        mcontext = context;
    }

    public String Get_CPU_Info() {
        // Result starts empty, so a command that fails or prints nothing gives "" rather than
        // null; the other getters follow the same pattern.
        String Result = "";
        CMDExecute cmdexe = new CMDExecute();
        try {
            // The /system/bin working directory must be non-null, because run only starts the
            // process when one is given.
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            Result = cmdexe.run(args, "/system/bin/");
        } catch (Exception e) {
        }
        return Result;
    }

    public String Get_version_Info() {
        String Result = "";
        CMDExecute cmdexe = new CMDExecute();
        try {
            String[] args = {"/system/bin/cat", "/proc/version"};
            Result = cmdexe.run(args, "/system/bin/");
        } catch (Exception e) {
        }
        return Result;
    }

    public String Get_Net_Info() {
        String Result = "";
        CMDExecute cmdexe = new CMDExecute();
        try {
            String[] args = {"/system/bin/netcfg"};
            Result = cmdexe.run(args, "/system/bin/");
        } catch (Exception e) {
        }
        return Result;
    }

    public String Get_disk_Info() {
        String Result = "";
        CMDExecute cmdexe = new CMDExecute();
        try {
            String[] args = {"/system/bin/df"};
            Result = cmdexe.run(args, "/system/bin/");
        } catch (Exception e) {
        }
        return Result;
    }

    /**
     * Each getter creates a new CMDExecute, so the synchronized run serializes calls only on that
     * one instance.
     */
    private class CMDExecute {
        // Runs the command only when a working directory is given
        private synchronized String run(String[] cmd, String workdirectory) {
            String result = "";
            try {
                ProcessBuilder builder = new ProcessBuilder(cmd);
                InputStream inputStream = null;
                if (workdirectory != null) {
                    builder.directory(new File(workdirectory));
                    // Merging stderr into stdout puts any error text into the returned string and
                    // leaves one stream to drain.
                    builder.redirectErrorStream(true);
                    Process process = builder.start();
                    inputStream = process.getInputStream();
                    byte[] re = new byte[1024];
                    int count;
                    // Reads 1024-byte chunks until read returns -1 at end of stream, appending
                    // each decoded chunk to result.
                    while ((count = inputStream.read(re)) != -1) {
                        result = result + new String(re, 0, count);
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
            return result;
        }
    }

    /**
     * For example, without READ_PHONE_STATE and with no ANDROID_ID value, the result is
     * "null,null," followed by the stored UUID.
     */
    public static String Get_System_ID(Context context) {
        String Result = "";
        String System_ID = Get_DEVICE_ID(context);
        Result = System_ID + ",";

        System_ID = Get_AndroidID(context);
        Result = Result + System_ID + ",";

        System_ID = Installation.id(context);
        Result = Result + System_ID;
        return Result;
    }

    /**
     * Keeps the install ID in the static sID after the first successful read. id is synchronized
     * on the class, so concurrent first calls cannot both create the file. The first call writes a
     * random UUID to the INSTALLATION file if it is absent and then reads it back, so later calls
     * and later launches return the same text. On an I/O error sID stays null and that call
     * returns null. The next call tries again.
     */
    private static class Installation {
        private static String sID = null;
        private static final String INSTALLATION = "INSTALLATION";

        public synchronized static String id(Context context) {
            if (sID == null) {
                File installation = new File(context.getFilesDir(), INSTALLATION);
                try {
                    if (!installation.exists()) {
                        writeInstallationFile(installation);
                    }
                    sID = readInstallationFile(installation);
                } catch (Exception e) {

                }
            }
            return sID;
        }

        private static String readInstallationFile(File installation) throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // The buffer is sized from the file length cast to int, and readFully fills it with
            // the whole file.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }

        private static void writeInstallationFile(File installation) throws IOException {
            FileOutputStream out = new FileOutputStream(installation);
            // A random UUID string, written as bytes in the platform default charset.
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
            out.close();

        }

    }

    /**
     * Returns the text "null" when there is no telephony service, READ_PHONE_STATE is not granted,
     * getDeviceId returns null, or any exception is thrown. The permission check comes before
     * getDeviceId is called.
     */
    private static String Get_DEVICE_ID(Context context) {
        String DEVICE_ID = "null";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return DEVICE_ID;
                }
                DEVICE_ID = tm.getDeviceId();
                if (DEVICE_ID == null) {
                    DEVICE_ID = "null";
                }
            } else {
                DEVICE_ID = "null";
            }
        } catch (Exception e) {
        }

        return DEVICE_ID;
    }

    /**
     * Returns "null" if there is no resolver, the lookup yields null, or it throws. Otherwise
     * returns the value that Settings.System.getString finds under the ANDROID_ID key.
     */
    private static String Get_AndroidID(Context context) {
        String AndroidID = "null";
        try {
            final ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                AndroidID = Settings.System.getString(cr, Settings.Secure.ANDROID_ID);
                if (AndroidID == null) {
                    AndroidID = "null";
                }
            } else {
                AndroidID = "null";
            }
        } catch (Exception e) {
        }

        return AndroidID;
    }
}
