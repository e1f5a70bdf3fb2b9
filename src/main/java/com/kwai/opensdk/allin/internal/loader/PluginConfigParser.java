/*
 * Lets a component consume the XML start tags named by its getTagName.
 */
package com.kwai.opensdk.allin.internal.loader;

import org.xmlpull.v1.XmlPullParser;

public interface PluginConfigParser {
    String getTagName();

    void parseXml(XmlPullParser parser);
}
