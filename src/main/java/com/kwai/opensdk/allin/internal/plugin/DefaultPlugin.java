package com.kwai.opensdk.allin.internal.plugin;

/**
 * Always-present entry of the default plugin list (SdkDataLoader.registerDefaultPlugins): it
 * keeps the registry non-empty when no optional plugin is on the class path.
 */
public class DefaultPlugin {
}
