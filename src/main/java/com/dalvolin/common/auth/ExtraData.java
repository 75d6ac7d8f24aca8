/*
 * Holds a string-keyed map of extra values, which starts empty.
 */
package com.dalvolin.common.auth;

import java.util.HashMap;
import java.util.Map;

class ExtraData {

    private final Map<String, Object> data;

    ExtraData() {
        this.data = new HashMap<>(2);
    }

}
