/*
 * The pending state does nothing on entry. It leaves only for an OnlineState, and only when a
 * gaming listener is registered with CertificationManager and that listener reports that
 * anti-addiction is needed; otherwise every proposed state is ignored.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;

public class PendingState extends AddictionState {

    public PendingState(AntiAddictionManager manager) {
        super(manager);
    }

    @Override
    public void enter() {

    }

    @Override
    public void handle(AddictionState event) {
        if (event instanceof OnlineState && CertificationManager.getGamingListener() != null
                && CertificationManager.getGamingListener().needAntiAddiction()) {
            forward(event);
        }
    }
}
