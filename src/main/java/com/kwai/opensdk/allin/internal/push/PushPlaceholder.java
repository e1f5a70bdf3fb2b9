package com.kwai.opensdk.allin.internal.push;

/**
 * Push 占位类
 */
@SuppressWarnings("unused")
public class PushPlaceholder {
}
