package app.support;

import app.albatross.vpn.ConnectTile;
import app.albatross.vpn.R;

import extras.Extra;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class TileUtils {

    // Retrieves the application name from the context.
    public static String appName(ConnectTile connectTile) {
        return connectTile.getString(R.string.app_name);
    }

    // Creates a map with a single entry from the given class to the given instance.
    public static HashMap singleEntryMap(Class type, Extra extra) {
        // Raw types: nothing checks that extra is an instance of type.
        HashMap map = new HashMap<>();
        map.put(type, extra);
        return map;
    }

    // Wraps the provided map in an unmodifiable view to prevent further modifications.
    public static Map unmodifiableCopy(HashMap map) {
        // Copies first, so later changes to the passed map never show through the returned view.
        return Collections.unmodifiableMap(new HashMap(map));
    }
}
