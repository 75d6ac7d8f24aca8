/*
 * Marker type for the objects ShareRegistry keeps. It declares no methods.
 */
package cn.valnetia.gamemaster.share;

public interface ShareListener {
}
