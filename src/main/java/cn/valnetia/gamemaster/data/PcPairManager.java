/*
 * Keeps the one paired PC identifier in a PrefsStore named pc_pair, created from AppMain's context
 * on first use, and splits the text of the PC's QR code into its two fields. The manager is a
 * lazily created singleton; parseScanResult is static and needs no instance.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;

/**
 * 电脑双通道配对：解析电脑端二维码，保存已配对的电脑。
 */
public class PcPairManager {

    private static final String PREFS_NAME = "pc_pair";
    private static final String KEY_PAIRED_PC = "paired_pc";

    private static PcPairManager instance;

    private PrefsStore store;

    private PcPairManager() {
    }

    public static PcPairManager getInstance() {
        if (instance == null) {
            synchronized (PcPairManager.class) {
                if (instance == null) {
                    instance = new PcPairManager();
                }
            }
        }
        return instance;
    }

    /**
     * 解析电脑端二维码：内容为以“;”分隔的两段（电脑标识;配对码）。
     *
     * @return 两段内容；格式不符时为 null
     */
    @Nullable
    public static String[] parseScanResult(@Nullable String scanText) {
        if (TextUtils.isEmpty(scanText)) {
            return null;
        }
        // Segments after the second are ignored, so "pc1;code;x" gives {"pc1", "code"}; "pc1;"
        // yields one segment because split drops trailing empty strings, and returns null.
        String[] parts = scanText.trim().split(";");
        if (parts.length < 2) {
            return null;
        }
        String pc = parts[0].trim();
        String code = parts[1].trim();
        if (pc.isEmpty() || code.isEmpty()) {
            return null;
        }
        return new String[]{pc, code};
    }

    /**
     * 是否还没有配对过电脑
     */
    public boolean isFirstPairing() {
        // An unset value and an empty stored value both count as not yet paired.
        return TextUtils.isEmpty(getPairedPc());
    }

    @Nullable
    public String getPairedPc() {
        return getStore().getString(KEY_PAIRED_PC, null);
    }

    public void savePairedPc(@Nullable String pairedPc) {
        getStore().setValue2(KEY_PAIRED_PC, pairedPc);
    }

    private synchronized PrefsStore getStore() {
        if (store == null) {
            store = new PrefsStore(AppMain.getContext(), PREFS_NAME);
        }
        return store;
    }
}
