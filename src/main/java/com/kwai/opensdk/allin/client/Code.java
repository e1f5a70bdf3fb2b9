/*
 * Empty class with no fields or methods.
 */
package com.kwai.opensdk.allin.client;

public class Code {
}
