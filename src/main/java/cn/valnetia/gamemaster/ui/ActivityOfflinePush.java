/*
 * Holds only a private constant naming its own class, with no behavior.
 */
package cn.valnetia.gamemaster.ui;

@SuppressWarnings("unused")
public class ActivityOfflinePush {
    private static String classNameTag = "cn.valnetia.gamemaster.ui.ActivityOfflinePush";
}
