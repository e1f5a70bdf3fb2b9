/*
 * The timeout state ends timing on the shared timer on entry and accepts only an OnlineState as
 * its next state, the one state whose entry starts a new timing session.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;

public class TimeoutState extends AddictionState {


    public TimeoutState(AntiAddictionManager manager) {
        super(manager);
    }

    @Override
    public void enter() {
        endTiming();
    }

    @Override
    public void handle(AddictionState event) {
        if (event instanceof OnlineState) {
            forward(event);
        }
    }
}
