/*
 * Keeps one process-wide registry of plugin objects and lets callers find them by type. Entries
 * come from XML elements handed to parseXml for the "plugin" tag, or from registerPlugin. Each
 * object is wrapped in a ResponseData holding its class name (detail), numeric type (code) and
 * optional description (message). Lookups scan in insertion order and match with Class.isInstance,
 * so the first registered object assignable to the type wins.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.loader.PluginConfigParser;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PluginsManager implements PluginConfigParser {

    private static PluginsManager instance = new PluginsManager();

    public static PluginsManager getInstance() {
        return instance;
    }

    /**
     * Grows past the initial capacity of 15. It has no synchronization, so registration and lookup
     * are expected on the same thread.
     */
    private List<ResponseData> plugins = new ArrayList<>(15);

    private PluginsManager() {
    }

    public <T> T getPlugin(Class<T> cls) {
        return findPlugin(cls);
    }

    /**
     * Returns every matching plugin in insertion order, or an empty list (never null) when none
     * match.
     */
    public <T> List<T> getPlugins(Class<T> cls) {
        List<T> ret = new ArrayList<>();
        if (plugins != null && plugins.size() > 0) {
            for (ResponseData entry : plugins) {
                T value = (T) entry.data;
                if (cls.isInstance(value)) {
                    ret.add(value);
                }
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private <T> T findPlugin(Class<T> aClass) {
        if (plugins != null && plugins.size() > 0) {
            for (ResponseData entry : plugins) {
                T value = (T) entry.data;
                if (aClass.isInstance(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public void parseXml(XmlPullParser xmlPullParser) {
        String name = xmlPullParser.getAttributeValue("", "name");
        if (!TextUtils.isEmpty(name)) {
            try {
                // The class must have an accessible no-arg constructor. A non-numeric or missing
                // "type" makes Integer.valueOf throw; that exception is logged and nothing is
                // added.
                Object object = Class.forName(name).newInstance();
                String typeString = xmlPullParser.getAttributeValue("", "type");
                int type = Integer.valueOf(typeString);
                ResponseData data = new ResponseData();
                data.detail = name;
                // "desc" is read only when the element has more than two attributes.
                if (xmlPullParser.getAttributeCount() > 2) {
                    data.message = xmlPullParser.getAttributeValue("", "desc");
                }
                data.code = type;
                data.data = object;
                plugins.add(data);
            } catch (Exception e) {
                Flog.error("PluginsManager", " instance plugins error,className: " + name + " " + e.getMessage());
                // An Exception returns before the debug log below, while an Error falls through to
                // it.
                return;
            } catch (Error e) {
                Flog.error("PluginsManager", " instance plugins error,className: " + name + " " + e.getMessage());
            }
        }
        Flog.debug("PluginsManager", "Curr Supported Plugin + name:" + name);
    }

    public void registerPlugin(String name, Object plugin) {
        ResponseData responseData = new ResponseData();
        responseData.detail = name;
        // Manual registrations always get type 0. Duplicates are not checked, so findPlugin
        // returns whichever was added first.
        responseData.code = 0;
        responseData.data = plugin;
        plugins.add(responseData);
    }

    @Override
    public String getTagName() {
        return "plugin";
    }

}
