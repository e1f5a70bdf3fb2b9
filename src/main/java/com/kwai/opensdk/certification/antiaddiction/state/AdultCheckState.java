/*
 * On entry, the adult-check state resumes the shared timer if the manager reports play in
 * progress; otherwise it moves straight to a GuestState. After entry it accepts only a MinorState,
 * GuestState or TimeoutState as its next state.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;

public class AdultCheckState extends AddictionState {
    public AdultCheckState(AntiAddictionManager manager) {
        super(manager);
    }

    @Override
    public void enter() {
        if (isPlaying()) {
            resumeTiming();
        } else {
            forward(new GuestState(manager));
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
