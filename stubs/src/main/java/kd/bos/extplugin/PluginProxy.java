// Stand-in for the platform's extension plugins: those that java.util.ServiceLoader finds for the
// plugin type.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint) {
        return new PluginProxy<T>(type);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<T>();
        for (T plugin : ServiceLoader.load(type)) {
            plugins.add(plugin);
        }
        return plugins;
    }
}
