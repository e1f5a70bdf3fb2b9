/*
 * Checks how PluginsManager.parseXml handles a single plugin tag. A type that is not a number
 * drops the entry, and a class name that cannot be found is tolerated. A known class with a
 * numeric type is registered and can be fetched by its class.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import com.kwai.opensdk.allin.internal.plugin.DefaultPlugin;
import com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class PluginsManagerTest {

    private static void parse(String tag) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(tag));
        // next() moves the parser from the document start onto the plugin's start tag, where
        // parseXml reads its attributes.
        parser.next();
        PluginsManager.getInstance().parseXml(parser);
    }

    @Test
    public void pluginWithoutANumericTypeIsDropped() throws Exception {
        parse("<plugin name=\"com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener\" type=\"user\"/>");
        assertNull(PluginsManager.getInstance().getPlugin(DefaultUpgradeListener.class));
        // No assertion follows: the call only has to finish without throwing when the named class
        // does not exist.
        parse("<plugin name=\"com.kwai.opensdk.allin.internal.plugin.NoSuchPlugin\" type=\"1\"/>");

        parse("<plugin name=\"com.kwai.opensdk.allin.internal.plugin.DefaultPlugin\" type=\"3\" desc=\"d\"/>");
        assertNotNull(PluginsManager.getInstance().getPlugin(DefaultPlugin.class));
    }
}
