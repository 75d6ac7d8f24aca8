/*
 * Abstract VPN check with one shared default instance, reached through the static instance field;
 * DefaultProxyChecker answers from NetworkInfoProvider's isConnected state.
 */
package cn.valnetia.gamemaster.network;

import com.dalvolin.common.network2.NetworkInfoProvider;

public abstract class ProxyChecker {

    /**
     * Created when the class loads.
     */
    public static final ProxyChecker instance = new DefaultProxyChecker();

    /**
     * 检查是否正运行于VPN
     *
     * @return true or false
     */
    public abstract boolean isVpnActive();

    private static class DefaultProxyChecker extends ProxyChecker {

        @Override
        public boolean isVpnActive() {
            return NetworkInfoProvider.getInstance().isConnected();
        }
    }

}
