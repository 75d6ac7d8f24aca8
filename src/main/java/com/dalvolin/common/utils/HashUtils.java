/*
 * Returns the 16-byte MD5 digest of the data, using a new MessageDigest on every call so that no
 * digest state is shared between calls.
 */
package com.dalvolin.common.utils;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要
 */
public class HashUtils {

    /** MD5 */
    @NonNull
    public static byte[] digest(@NonNull byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
