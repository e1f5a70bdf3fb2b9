/*
 * Base of the anti-addiction state machine. A state reacts to a proposed next state in handle, and
 * it accepts that state only by calling forward, which passes it to the manager's setState. enter
 * holds the state's own action on the shared GamingTimer singleton.
 */
package com.kwai.opensdk.certification.antiaddiction.state;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;
import com.kwai.opensdk.certification.antiaddiction.GamingTimer;

public abstract class AddictionState {

    protected AntiAddictionManager manager;

    public AddictionState(AntiAddictionManager manager) {
        this.manager = manager;
    }

    public abstract void enter();

    /**
     * The argument is the candidate next state. If a subclass does not pass it to forward, the
     * state is dropped and the current state stays.
     */
    public abstract void handle(AddictionState event);


    protected void endTiming() {
        GamingTimer.getInstance().endTiming();
    }

    protected void pauseTiming() {
        GamingTimer.getInstance().pauseTiming();
    }

    protected void startTiming() {
        GamingTimer.getInstance().startTiming(manager.getUserId());
    }

    protected void resumeTiming() {
        GamingTimer.getInstance().resumeTiming();
    }

    public boolean isPlaying() {
        return this.manager.isPlaying();
    }

    public void forward(AddictionState state) {
        this.manager.setState(state);
    }
}
