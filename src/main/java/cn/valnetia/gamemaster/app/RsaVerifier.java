/*
 * Checks an RSA-PSS (SHA-256) signature over a UTF-8 string against a fixed X.509 public key that
 * is stored as Base64 text. An empty input, or any failure while decoding, building the key or
 * verifying, yields false, so callers only ever get a yes or no.
 */
package cn.valnetia.gamemaster.app;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class RsaVerifier {

    private static final String TAG = "DalvolinData";

    /**
     * Base64 编码的 X.509 公钥
     */
    public static final byte[] publicKeyBytes = "BASE64_PUBLIC_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    private static RSAPublicKey cachedKey = null;

    public static boolean verify(String content, String signatureString) {
        String publicKeyString = new String(publicKeyBytes, StandardCharsets.UTF_8);
        // An empty key or signature returns false at once, without touching any crypto classes.
        if (!TextUtils.isEmpty(publicKeyString) && !TextUtils.isEmpty(signatureString)) {
            try {
                // The key is rebuilt from the Base64 text of publicKeyBytes on every call.
                X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(Base64.decode(publicKeyString, Base64.DEFAULT));
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(encodedKeySpec);

                Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                signature.initVerify(publicKey);
                signature.update(content.getBytes("UTF-8"));
                byte[] decodedSigBytes = Base64.decode(signatureString, Base64.DEFAULT);
                return signature.verify(decodedSigBytes);
            } catch (Exception e) {
                Log.e(TAG, "RsaUtil Verify exception: " + e.getMessage(), e);
                return false;
            }
        } else {
            return false;
        }
    }
}
