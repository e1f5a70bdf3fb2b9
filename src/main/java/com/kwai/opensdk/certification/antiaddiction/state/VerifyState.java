/*
 * On entry, the verify state checks connectivity: with no active network it moves to a MinorState,
 * and otherwise it resumes the shared timer. It then accepts only a MinorState, GuestState or
 * TimeoutState as its next state.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;
import com.kwai.opensdk.common.util.NetworkTypeUtil;

public class VerifyState extends AddictionState {

    public VerifyState(AntiAddictionManager manager) {
        super(manager);
    }

    @Override
    public void enter() {
        // A null network type is treated as offline, so the MinorState, which pauses timing, is
        // entered instead of timing being resumed.
        if (NetworkTypeUtil.getActiveNetworkType(CertificationManager.getAppContext())
                == null) {
            forward(new MinorState(manager));
        } else {
            resumeTiming();
        }
    }

    @Override
    public void handle(AddictionState event) {
        if (event instanceof MinorState) {
            forward(event);
        } else if (event instanceof GuestState) {
            forward(event);
        } else if (event instanceof TimeoutState) {
            forward(event);
        }
    }
}
