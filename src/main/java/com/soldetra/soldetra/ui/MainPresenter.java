package com.soldetra.soldetra.ui;

/**
 * The main screen's controller; all state handling is in WifiStatusController.
 */
public class MainPresenter extends WifiStatusController {

    MainPresenter(MainActivity activity) {
        super(activity);
    }
}
