package cn.valnetia.gamemaster.ad;

import com.dalvolin.common.data.AbstractConfigTask;

/**
 * STAND-IN for the class-ad loader of the ad service (not rebuilt): requests nothing.
 */
public class ClassAdLoader {

    public static void load(AbstractConfigTask.ConfigContext context) {
    }
}
