/*
 * The guest state pauses the shared timer on entry and accepts only a VerifyState or TimeoutState
 * as its next state; any other proposed state is ignored and the guest state stays current.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;

public class GuestState extends AddictionState {

    public GuestState(AntiAddictionManager manager) {
        super(manager);
    }

    @Override
    public void enter() {
        pauseTiming();
    }

    @Override
    public void handle(AddictionState event) {
        if (event instanceof VerifyState) {
            forward(event);
        } else if (event instanceof TimeoutState) {
            forward(event);
        }
    }
}
