/*
 * Lets the presenter push connection lists to the screen and check whether it is running.
 */
package com.soldetra.soldetra.ui.usewifi.details;

import com.soldetra.soldetra.webauth.engine.U9AuthForPku;

public interface PkuDetailsView {
    /**
     * 当前运行状态
     */
    boolean isRunning();

    void showConnections(U9AuthForPku[] connections);
}
