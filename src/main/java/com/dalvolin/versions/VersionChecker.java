/*
 * Reports whether an implementation holds a given version code.
 */
package com.dalvolin.versions;

public interface VersionChecker {
    boolean containsVersionCode(int versionCode);
}
