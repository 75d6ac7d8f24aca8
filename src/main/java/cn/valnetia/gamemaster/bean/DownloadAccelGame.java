/*
 * Holds the package download details for a game: URL, version code and name, size, md5, local file
 * name and a from-web flag. deserialize takes the object under the download key out of a JSON
 * reply and rejects entries with no URL or with version code 0. It then fills the file name from
 * the URL through DownloadDialogs. DisplayGame.createGameForWebDownload builds an instance
 * directly through the constructor instead.
 */
package cn.valnetia.gamemaster.bean;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.addgame.DownloadDialogs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class DownloadAccelGame {

    private static final String DOWNLOAD_KEY = "download";

    @SerializedName("url")
    private final String downloadUrl;

    @SerializedName("verCode")
    private final int versionCode;

    @SerializedName("verName")
    private final String versionName;

    @SerializedName("size")
    private long apkSize;

    private final String md5;

    private String fileName;

    private boolean fromWeb;

    @NonNull
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @NonNull
    public String getVersionName() {
        return versionName;
    }

    @Nullable
    public String getMd5() {
        return md5;
    }

    public long getApkSize() {
        return apkSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isFromWeb() {
        return fromWeb;
    }

    public void setFromWeb(boolean fromWeb) {
        this.fromWeb = fromWeb;
    }

    public DownloadAccelGame(String downloadUrl, int versionCode, String versionName, long apkSize, String md5, String fileName) {
        this.downloadUrl = downloadUrl;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkSize = apkSize;
        this.md5 = md5;
        this.fileName = fileName;
    }

    /**
     * Text that is not a JSON object makes getAsJsonObject throw, and that failure, like every
     * other exception here, is printed and returns null. A missing download key makes fromJson
     * return null, which the check below also turns into null. For example, a download object with
     * an empty url and verCode 3 yields null.
     */
    @Nullable
    public static DownloadAccelGame deserialize(@NonNull String text) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = new JsonParser().parse(text).getAsJsonObject();
            JsonElement element = jsonObject.get(DOWNLOAD_KEY);
            DownloadAccelGame downloadAccelGame = gson.fromJson(element, DownloadAccelGame.class);
            if (downloadAccelGame == null || TextUtils.isEmpty(downloadAccelGame.getDownloadUrl())
                    || downloadAccelGame.getVersionCode() == 0) {
                return null;
            }

            // Replaces any fileName sent in the JSON with one derived from the download URL.
            downloadAccelGame.setFileName(DownloadDialogs.extractFileName(downloadAccelGame.getDownloadUrl()));
            return downloadAccelGame;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;

        }catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
