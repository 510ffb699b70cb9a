// Stand-in for the host platform (not the real one): extension plug-ins of an extension point.
// No extension is registered in the stand-in, so every point has none.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>();
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
