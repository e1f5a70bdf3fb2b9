/*
 * Runs one-time SDK start-up. init registers PluginsManager as a config parser, then streams the
 * assets file allin_plugin_config.xml and hands every start tag to the parsers registered for its
 * name. It next registers built-in plugin classes found on the classpath that PluginsManager does
 * not yet hold. Finally it instantiates the application listeners named in manifest meta-data and
 * adds them to GlobalData. Parsers must be registered before loadPluginConfig runs, since tags
 * with no parser are skipped.
 */
package com.kwai.opensdk.allin.internal.loader;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugin.DefaultPlugin;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SdkDataLoader {
    /**
     * Maps a tag name to its parsers in registration order; several parsers for one tag all run on
     * the same parser position, in that order.
     */
    public static Map<String, ArrayList<PluginConfigParser>> parsersByTag = new HashMap<String, ArrayList<PluginConfigParser>>(2);
    private static boolean initialized = false;


    public static void init() {
        // Later calls do nothing; the flag is set only after all four steps have run.
        if(!initialized) {
            registerParser(PluginsManager.getInstance());
            loadPluginConfig();

            // Runs after the config, so any plugin PluginsManager already returns for a class is
            // kept and not replaced by a fresh instance.
            registerDefaultPlugins();

            //加载Application
            loadApplicationListeners(GlobalData.getApplication());
            initialized = true;
        }
    }


    private static void registerDefaultPlugins(){
        // Names missing from the app's classpath are skipped silently; DefaultPlugin comes from
        // this SDK, so it is always attempted.
        String pluginClassNames[] = new String[]{
                "com.kwai.sdk.security.SecurityAPI",
                "com.kwai.opensdk.live.GameLiveApi",
                "com.kwai.opensdk.voip.VoipClient",
                "com.kuaishou.messagesdk.MessageSdkInitPlugin",
                "com.kwai.sdk.security.SecurityAPI",
                "com.kwai.opensdk.allin.internal.push.PushImpl",
                "com.kwai.sdk.share.ShareImpl",
                "com.kwai.opensdk.apm.ApmClient",
                "com.kwai.sdk.liveroom.LiveRoomImpl",
                "com.kwai.opensdk.systemvideorecord.SystemVideoRecordPlugin",
                "com.kwai.opensdk.videorecord.GameVideoRecordPlugin",
                "com.kwai.allin.sdk.ad.AdImpl",
                DefaultPlugin.class.getName()
        };

        for (String pluginClassName:pluginClassNames){
            try {
                final Class<?> pluginClass = Class.forName(pluginClassName);
                if (PluginsManager.getInstance().getPlugin(pluginClass) == null){
                    Flog.debug("plugin","default plugin is null");
                    try {
                        // Registered under its class name with an instance from the no-argument
                        // constructor; instantiation and access failures are only logged.
                        PluginsManager.getInstance().registerPlugin(pluginClassName, pluginClass.newInstance());
                    } catch (InstantiationException e) {
                        Flog.debug("plugin","default plugin add error");
                    } catch (IllegalAccessException e) {
                        Flog.debug("plugin","default plugin add error");
                    }
                }
            } catch (ClassNotFoundException e) {
            }
        }
    }

    public static void registerParser(PluginConfigParser parser) {
        if (parser != null) {
            // The list is created on first use of a tag. Null parsers are ignored, and the same
            // parser added twice is called twice.
            ArrayList<PluginConfigParser> list = parsersByTag.get(parser.getTagName());
            if (list == null) {
                list = new ArrayList<PluginConfigParser>();
                parsersByTag.put(parser.getTagName(), list);
            }
            list.add(parser);
        }
    }

    private static void loadPluginConfig() {
        Flog.debug("SdkDataLoader", "loadPluginInfo");
        String xml = AllInSdkUtil.readAssetString(GlobalData.getApplication(), "allin_plugin_config.xml");
        // A missing or empty asset is logged and skipped; init still goes on to register default
        // plugins and listeners.
        if (TextUtils.isEmpty(xml)) {
            Flog.error("SdkDataLoader", "fail to load config.xml");
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            // Start tags at any depth are matched. A parser may advance the shared cursor inside
            // parseXml, and next() resumes from wherever it stopped. A malformed document ends the
            // loop, keeping what earlier parsers did.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    List<PluginConfigParser> parserList = parsersByTag.get(tag);
                    if (parserList != null) {
                        for (PluginConfigParser pluginConfigParser : parserList) {
                            pluginConfigParser.parseXml(parser);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void loadApplicationListeners(Application app) {
        // loadMetaData never returns null, so the lookups below need no null check.
        Bundle metadata = loadMetaData(app);
        Flog.debug("SdkDataLoader", "loadApplication");
        if (metadata.containsKey("Application_SDK")) {
            String appListeners = metadata.getString("Application_SDK");
            // Names are split on commas and not trimmed. For example, '.A,,b.C' yields '.A', which
            // gets the package prefix, then an empty entry that is skipped, then 'b.C'.
            String[] appListenerArray = appListeners.split(",");
            for (String appListenerName : appListenerArray) {
                if (!TextUtils.isEmpty(appListenerName)) {
                    Flog.debug("loadApp", "Application:" + appListenerName);
                    IApplicationListener listener = createApplicationListener(app, appListenerName);
                    if (listener != null) {
                        GlobalData.addApplicationListener(listener);
                    }
                }
            }
        }
        // The single game listener is added after all SDK listeners.
        if (metadata.containsKey("Application_GAME")) {
            String name = metadata.getString("Application_GAME");
            IApplicationListener listener = createApplicationListener(app, name);
            if (listener != null) {
                GlobalData.addApplicationListener(listener);
            }
        }
    }

    public static Bundle loadMetaData(Context context) {
        Flog.debug("SdkDataLoader", "loadMetaData");
        try {
            // Falls back to an empty Bundle when the package lookup fails or the manifest has no
            // meta-data.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                return appInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }

    /**
     * Returns null for an empty name, a missing class, or a class without an accessible
     * no-argument constructor. A class that is not an IApplicationListener fails the cast with
     * ClassCastException, which is not caught here.
     */
    private static IApplicationListener createApplicationListener(Application app, String className) {
        if (className == null || TextUtils.isEmpty(className)) {
            return null;
        }
        if (className.startsWith(".")) { // 如果className是".AAA.BBB"这样的，转换成"packageName.AAA.BBB"
            className = app.getPackageName() + className;
        }
        Class<?> appListenerClass = null;
        try {
            appListenerClass = Class.forName(className);
            return (IApplicationListener) appListenerClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

}
