/*
 * Wraps the list of TaskBrief objects from a task list reply; deSerialize parses the whole JSON
 * object with Gson, which builds each TaskBrief element from the generic list type. A null string
 * or malformed JSON gives null.
 */
package cn.valnetia.gamemaster.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class TaskBriefs{
    final private List<TaskBrief> taskList;

    TaskBriefs(List<TaskBrief> taskList) {
        this.taskList = taskList;
    }

    public List<TaskBrief> getTaskList() {
        return taskList;
    }

    static public TaskBriefs deSerialize(String taskBriefsJsonStr) {
        TaskBriefs taskBriefs = null;
        if(taskBriefsJsonStr != null) {
            try {
                Gson gson = new Gson();
                taskBriefs = gson.fromJson(taskBriefsJsonStr, TaskBriefs.class);
            }catch(JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }
        return taskBriefs;
    }
}
