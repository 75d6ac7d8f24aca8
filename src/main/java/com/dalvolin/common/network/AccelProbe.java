/*
 * Joins the WiFiAccelProvider query and a runnable Task in one type.
 */
package com.dalvolin.common.network;

import com.dalvolin.common.Task;

public interface AccelProbe extends WiFiAccelProvider, Task {
}
