/*
 * Turns log capture on and off and exports captured logs for sharing. startCatch writes a small
 * JSON config under the wsds directory on external storage, enables LogConfig and broadcasts a
 * start action. stopCatch broadcasts stop, disables LogConfig, and a second later deletes the
 * config, the named log and the app's copy folder. exportLogs zips the external log folder into
 * the app's external folder under a timestamped name and offers the archive through a send
 * chooser. All directory paths are built once, when the object is created.
 */
package cn.valnetia.gamemaster.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.security.DateUtil;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvolin.common.io.LogConfig;
import com.dalvolin.file.FileUtils;

import java.io.File;

public class LogCollector {

    private String appDir = AppSettings.getExternalDir() + "/";
    private String sdcardDir = Environment.getExternalStorageDirectory() + "/";
    private String wsdsDir = sdcardDir + "wsds/";
    private String logDir = sdcardDir + "wsds/wsds_logs/";
    private final String appLogDir = appDir + "wsds_logs/";

    /**
     * Groups the zip source folder, the output folder and the archive name for one export.
     */
    private class LogFilePaths {
        private final String sourceDir;
        private final String targetDir;
        private final String fileName;

        private LogFilePaths(String sourceDir, String targetDir, String fileName) {
            this.sourceDir = sourceDir;
            this.targetDir = targetDir;
            this.fileName = fileName;
        }
    }

    private String archiveName = "logfile.rar";

    public boolean startCatch(Context context, String logName) {
        if (writeLogConfig(logName)) {
            LogConfig.setEnabled(true);
            context.sendBroadcast(new Intent("cn.valnetia.log.action.start_catch_from_app"));
            return true;
        } else {
            return false;
        }
    }

    private boolean writeLogConfig(String logName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("log_action", true);
            obj.put("log_file_name", logName);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // A false result means the file write failed. startCatch then neither enables logging nor
        // broadcasts.
        return FileUtils.writeBytes(new File(wsdsDir, "log.config"), obj.toString().getBytes(), false);
    }

    public void stopCatch(Context context, String logName) {
        context.sendBroadcast(new Intent("cn.valnetia.log.action.stop_catch"));
        LogConfig.setEnabled(false);

        // Delete the log files one second after the stop broadcast.
        MainHandler.getInstance().postDelayed(() -> cleanLogFiles(logName), 1000L);
    }

    /**
     * Runs on the main handler after the one-second delay posted by stopCatch.
     */
    private void cleanLogFiles(String logName) {
        FileUtils.delete(new File(wsdsDir, "log.config"));
        FileUtils.delete(new File(logDir, String.format("%s.log", logName)));
        FileUtils.delete(new File(appLogDir));
    }

    public boolean exportLogs(Activity activity) {
        // Removes the previous export folder before recreating it below. If the folder cannot be
        // created, the method returns false before zipping.
        FileUtils.delete(new File(appLogDir));
        LogFilePaths paths = new LogFilePaths(logDir, appLogDir, DateUtil.formatDateOffset(0, "yyyyMMdd_HH_mm_ss") + "-" + archiveName);
        File f = new File(paths.targetDir);
        if ((!f.exists()) && (!f.mkdirs())) {
            return false;
        }
        if (FileUtils.zipDirectory(paths.targetDir, paths.sourceDir, paths.fileName)) {
            f = new File(paths.targetDir, paths.fileName);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".download", f);
            } else {
                uri = Uri.fromFile(f);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("application/zip");
            activity.startActivity(Intent.createChooser(shareIntent, ""));
            return true;
        }
        return false;
    }

}
