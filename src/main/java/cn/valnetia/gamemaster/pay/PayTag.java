/*
 * Empty interface with no members, usable only as a marker type.
 */
package cn.valnetia.gamemaster.pay;

public interface PayTag {
}
