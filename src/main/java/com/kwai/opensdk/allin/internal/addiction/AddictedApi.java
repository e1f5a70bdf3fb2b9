/*
 * Declares a class with no fields or methods.
 */
package com.kwai.opensdk.allin.internal.addiction;

public class AddictedApi {
}
