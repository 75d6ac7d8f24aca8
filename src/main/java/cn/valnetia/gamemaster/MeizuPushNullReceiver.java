/*
 * Subclass of MeizuPushReceiver that adds nothing, so it runs with the inherited behaviour
 * unchanged.
 */
package cn.valnetia.gamemaster;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuPushNullReceiver extends MeizuPushReceiver {

}
