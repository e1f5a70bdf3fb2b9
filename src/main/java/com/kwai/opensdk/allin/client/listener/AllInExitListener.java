/*
 * Empty interface with no methods; implementing it requires no code.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInExitListener {

}
