/*
 * Base for tasks that hold a non-null PromptType fixed at construction; subclasses implement
 * execute(), and code in this package reads the type through getRequest().
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.NonNull;

public abstract class BaseTask {

    @NonNull
    private final PromptType request;

    protected BaseTask(@NonNull PromptType request) {
        this.request = request;
    }

    public abstract void execute();

    @NonNull
    PromptType getRequest() {
        return request;
    }
}
