/*
 * Two-outcome callback: success carries no data, while failure carries a numeric code and a
 * message.
 */
package com.kwai.opensdk.certification;

/**
 * Outcome of a real-name certification. CertificationManager keeps the registered instances.
 */
public interface CertificationCallback {
    void onCertificationSuccess();

    void onCertificationFailure(int code, String msg);
}
