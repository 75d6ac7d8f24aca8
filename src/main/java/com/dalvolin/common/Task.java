/*
 * Declares a single operation, with no arguments and no result, run through execute().
 */
package com.dalvolin.common;

public interface Task {

    void execute();
}
