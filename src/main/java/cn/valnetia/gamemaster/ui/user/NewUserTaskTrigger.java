/*
 * Chooses how new-user task state changes are handled, depending on whether the app is in the
 * foreground. createTrigger returns an active trigger in the foreground when showing is allowed,
 * null in the foreground when it is not, and an idle trigger in the background, so callers must
 * handle null. The active trigger writes each non-null state into the shared task info and calls a
 * hook, which does nothing here, for the incomplete state; the idle trigger ignores every change.
 */
package cn.valnetia.gamemaster.ui.user;

import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.data.NewUserTaskStore;

import com.dalvolin.common.Logger;

public abstract class NewUserTaskTrigger {

    /**
     * 新手任务的数据
     */
    final NewUserTaskStore.NewUserTaskInfo dataManager;

    /**
     * 新手任务的状态回调
     */
    final TaskStateCallback taskState;

    NewUserTaskTrigger(NewUserTaskStore.NewUserTaskInfo dataManager, @NonNull TaskStateCallback taskState) {
        this.dataManager = dataManager;
        this.taskState = taskState;
    }

    /**
     * 更新新手任务的状态并作出相应操作
     *
     * @param state 新手任务的状态
     */
    public abstract void onStateChanged(NewUserTaskStore.NewUserTaskState state);


    /**
     * 创建{@link NewUserTaskTrigger}的实例对象
     *
     * @param isAppForeground      当前App是否在前台
     * @param isTaskShowingAllowed 是否允许弹出完成新手任务对话窗
     * @param newUserTaskInfo      新手任务资料
     * @param taskStateCallback    新手任务的状态回调
     *
     * @return {@link NewUserTaskTrigger}
     */
    public static NewUserTaskTrigger createTrigger(boolean isAppForeground,
            boolean isTaskShowingAllowed,
            NewUserTaskStore.NewUserTaskInfo newUserTaskInfo, TaskStateCallback taskStateCallback) {
        // In the background, isTaskShowingAllowed is not consulted; in the foreground, it decides
        // between an active trigger and null.
        if (isAppForeground) {
            return isTaskShowingAllowed ?
                    new ActiveTaskTrigger(newUserTaskInfo, taskStateCallback) : null;
        } else {
            return new IdleTaskTrigger(newUserTaskInfo, taskStateCallback);
        }
    }

    /**
     * 新手任务的状态变化触发器
     */
    public static class IdleTaskTrigger extends NewUserTaskTrigger {

        IdleTaskTrigger(NewUserTaskStore.NewUserTaskInfo dataManager,
                @NonNull TaskStateCallback taskStateCallback) {
            super(dataManager, taskStateCallback);
        }

        /**
         * Nothing is stored here, so state changes that arrive in the background never reach the
         * task info.
         */
        @Override
        public void onStateChanged(NewUserTaskStore.NewUserTaskState state) {
            //Do nothing
        }
    }

    /**
     * AppForeground状态的新手任务触发器
     */
    public static class ActiveTaskTrigger extends NewUserTaskTrigger {

        ActiveTaskTrigger(NewUserTaskStore.NewUserTaskInfo dataManager,
                @NonNull TaskStateCallback taskStateCallback) {
            super(dataManager, taskStateCallback);
        }

        @Override
        public void onStateChanged(NewUserTaskStore.NewUserTaskState state) {

            // Null states are ignored before the task info is touched.
            if (state == null) {
                return;
            }

            //数据更改
            dataManager.setState(state);
            if (NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_INCOMPLETE.equals(state)) {
                // 新手任务处于未完成状态时，进行回调
                onIncompleteTask();
            }
            Logger.logInfo("AppUser",String.format("NewTask : NewNewUserLoginState.trigger , state = %s",state));
        }

        /**
         * 当新手任务处于未完成状态时，该方法将被回调
         */
        protected void onIncompleteTask() {
        }
    }


    /**
     * 新手任务的状态监听器
     */
    public interface TaskStateCallback {
    }

}
