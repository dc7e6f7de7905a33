package com.cynonex.MobileKTV.intonation.view;

/**
 * A view that follows the player's position, counted in virtual steps (song ms).
 */
public interface VirtualStepProtocol
{
    long getCurVirtualStep();

    void updateToVirtualStep(long virtualStep);
}
