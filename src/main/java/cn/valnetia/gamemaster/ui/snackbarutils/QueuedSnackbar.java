/*
 * Lets a queue order waiting prompts by getPriority and display them with show.
 */
package cn.valnetia.gamemaster.ui.snackbarutils;

/**
 * 可以放入 {@link SnackbarQueue} 排队显示的提示。
 */
public interface QueuedSnackbar {

    /**
     * 优先级；0 表示紧跟在当前显示的提示之后
     */
    int getPriority();

    void show();
}
