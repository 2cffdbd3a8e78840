// Stand-in for the platform's configuration client: the config URL comes from the system
// property configUrl.
package kd.bos.config.client.util;

import java.net.URI;

public class ConfigUtils {

    /**
     * The scheme of the configured config URL, such as zookeeper; null when none is configured.
     */
    public static String getConfigUrlType() {
        String url = System.getProperty("configUrl");
        return url == null ? null : URI.create(url.trim()).getScheme();
    }
}
