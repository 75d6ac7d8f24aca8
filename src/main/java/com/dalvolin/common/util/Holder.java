/*
 * Holds one mutable value, null until set, shared by reference.
 */
package com.dalvolin.common.util;

/**
 * 一个简单的存放单个值的容器
 */
public class Holder<T> {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
