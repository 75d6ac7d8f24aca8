/*
 * Classifies the device's vendor system from Build.BRAND and Build.MANUFACTURER and caches the
 * result in a static field. Detection therefore runs on the first call, and later calls of
 * getRomInfo, getRomType and isMiui return the same object.
 */
package cn.valnetia.gamemaster.security;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.utils.StringUtils;

import java.util.Locale;

/**
 * 检查手机的 ROM 类型
 */
public class RomUtils {

    public enum RomType {
        MIUI,
        EMUI,
        MX,
        FUNTOUCH,
        OPPO,
        UNKNOWN
    }

    /**
     * Pairs the detected type with the brand or lowercased manufacturer string that matched;
     * manufacturer is null whenever the type is UNKNOWN.
     */
    public static final class RomInfo {

        public final RomType type;
        @Nullable
        public final String manufacturer;

        public RomInfo(RomType type, @Nullable String manufacturer) {
            this.manufacturer = manufacturer;
            this.type = type;
        }
    }

    public static RomType getRomType() {
        return getRomInfo().type;
    }

    private static RomInfo cachedRomInfo = null;

    @NonNull
    public static RomInfo getRomInfo() {
        if (cachedRomInfo != null) {
            return cachedRomInfo;
        }
        cachedRomInfo = detectRom();
        return cachedRomInfo;
    }

    private static RomInfo detectRom() {
        String brand = Build.BRAND;
        // The brand is checked first and without regard to case, and the brand string keeps its
        // original case in the result.
        if ("huawei".equalsIgnoreCase(brand) || "honor".equalsIgnoreCase(brand)) {
            return new RomInfo(RomType.EMUI, brand);
        }
        String manufacturer = Build.MANUFACTURER;
        if (StringUtils.isEmpty(manufacturer)) {
            return new RomInfo(RomType.UNKNOWN, null);
        }
        // Lowercasing uses Locale.US so the match does not depend on the device language: "Xiaomi"
        // becomes "xiaomi" and maps to MIUI.
        manufacturer = manufacturer.toLowerCase(Locale.US);
        switch (manufacturer) {
            case "xiaomi":
                return new RomInfo(RomType.MIUI, manufacturer);
            case "meizu":
                return new RomInfo(RomType.MX, manufacturer);
            case "vivo":
                return new RomInfo(RomType.FUNTOUCH, manufacturer);
            case "oppo":
                return new RomInfo(RomType.OPPO, manufacturer);
            default:
                return new RomInfo(RomType.UNKNOWN, null);
        }
    }

    public static boolean isMiui() {
        return RomType.MIUI == getRomType();
    }
}
