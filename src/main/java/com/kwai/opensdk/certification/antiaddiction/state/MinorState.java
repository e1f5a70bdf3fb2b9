/*
 * The minor state pauses the shared timer on entry and moves on only to an AdultCheckState or
 * TimeoutState, so timing stays paused until one of those two is proposed.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;

public class MinorState extends AddictionState {

    public MinorState(AntiAddictionManager manager) {
        super(manager);
    }

    @Override
    public void enter() {
        pauseTiming();
    }

    @Override
    public void handle(AddictionState event) {
        if (event instanceof AdultCheckState) {
            forward(event);
        } else if (event instanceof TimeoutState) {
            forward(event);
        }
    }

}
