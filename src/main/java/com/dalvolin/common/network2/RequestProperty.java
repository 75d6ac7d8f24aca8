/*
 * Immutable name/value pair with a toString for logging.
 */
package com.dalvolin.common.network2;

/**
 * 包含了一个属性：名称-值。
 */
public class RequestProperty {

    public final String field;
    public final String value;

    public RequestProperty(String field, String value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public String toString() {
        // 512 is only the starting buffer capacity; longer text still builds correctly.
        return new StringBuilder(512).append("RequestProperty [field=").append(this.field)
                .append(", newValue=").append(this.value)
                .append(']')
                .toString();
    }
}
