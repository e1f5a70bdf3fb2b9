/*
 * On entry, the online state starts a new timing session on the shared timer for the manager's
 * current user id. It then accepts only a MinorState, GuestState or TimeoutState as its next state
 * and ignores every other state.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;

public class OnlineState extends AddictionState {

    public OnlineState(AntiAddictionManager manager) {
        super(manager);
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

    @Override
    public void enter() {
        startTiming();
    }
}
