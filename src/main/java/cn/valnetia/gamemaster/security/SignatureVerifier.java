/*
 * Hashes the DER bytes of this app's own signing certificates with HashUtils.digest and compares
 * each hash with a fixed expected value. verifySignature reads the signatures from the package
 * manager and classifies each one through checkSignature. It stores the outcome in a static field,
 * which getSignatureState returns until the next verification and which holds UNKNOWN before the
 * first call.
 */
package cn.valnetia.gamemaster.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.utils.HashUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 检验 app 的签名
 * <p>
 * 取 app 签名der编码字节的散列值，与预期值比较来识别
 */
public class SignatureVerifier {

    private static final byte[] expectedSignatureHash = {
            0x6d, 0x4d, (byte) 0xcf, 0x22, (byte) 0xf1, (byte) 0xed, (byte) 0xf0, 0x2c,
            (byte) 0x9d, 0x41, 0x5b, 0x1b, 0x2e, 0x31, (byte) 0xd4, 0x09
    };

    public enum SignatureState {
        VALID,
        INVALID,
        UNKNOWN
    }

    private static SignatureState signatureState = SignatureState.UNKNOWN;

    @NonNull
    public static SignatureState getSignatureState() {
        return signatureState;
    }

    @SuppressLint("PackageManagerGetSignatures")
    @Nullable
    private static Signature[] getSignatures(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        PackageInfo info;
        String pkgName = context.getPackageName();
        try {

            info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException ex) {
            info = null;
        }
        // Null when there is no package manager or this package cannot be found; verifySignature
        // then reports UNKNOWN.
        return info == null ? null : info.signatures;
    }

    private static SignatureState checkSignature(Signature signature) {
        // A null entry, or a hash algorithm that is not available, cannot be judged and gives
        // UNKNOWN rather than INVALID.
        if (signature == null) {
            return SignatureState.UNKNOWN;
        }
        try {
            byte[] hash = HashUtils.digest(signature.toByteArray());
            return Arrays.equals(hash, expectedSignatureHash) ? SignatureState.VALID : SignatureState.INVALID;
        } catch (NoSuchAlgorithmException ex) {
            return SignatureState.UNKNOWN;
        }
    }

    public static SignatureState verifySignature(@NonNull Context context) {
        // The field is reset first, so a failed lookup does not leave an older result in the
        // shared state.
        signatureState = SignatureState.UNKNOWN;
        Signature[] signatures = getSignatures(context);
        if (signatures == null || signatures.length == 0) {
            return signatureState;
        }
        // 只要有一个签名能确定不匹配，结果即为 INVALID
        boolean allUnknown = true;
        for (Signature signature : signatures) {
            SignatureState state = checkSignature(signature);
            // A single match wins at once. Without a match, the result is INVALID if any entry was
            // judged a mismatch and UNKNOWN if none could be judged: [UNKNOWN, INVALID] gives
            // INVALID, and [INVALID, VALID] gives VALID.
            if (state == SignatureState.VALID) {
                signatureState = state;
                return signatureState;
            } else if (state != SignatureState.UNKNOWN) {
                allUnknown = false;
            }
        }
        signatureState = allUnknown ? SignatureState.UNKNOWN : SignatureState.INVALID;
        return signatureState;
    }

}
