/*
 * Final, serializable type that declares no fields or methods.
 */
package com.kwai.opensdk.common.data;

import java.io.Serializable;

public final class VersionInfo implements Serializable {
}
