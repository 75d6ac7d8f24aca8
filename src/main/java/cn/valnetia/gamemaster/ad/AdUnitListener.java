/*
 * Callbacks an AdUnit fires when its ad loads, is shown, and closes.
 */
package cn.valnetia.gamemaster.ad;

public interface AdUnitListener {

    void  onAdLoaded(AdUnit adUnit);

    void onAdClosed(AdUnit adUnit);

    void onAdShown(AdUnit adUnit);


}
