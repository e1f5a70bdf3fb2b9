package com.kwai.opensdk.allin.internal.plugins.interfaces;

/**
 * 三个向导插件接口模型，分别描述sdk，用户以及支付
 */

public interface IPlugins {
}
