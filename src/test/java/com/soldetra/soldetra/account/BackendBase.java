package com.soldetra.soldetra.account;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;

import java.io.File;

/**
 * The backend stand-in started for each test and the app pointed at it; the main screen starts as on a first launch.
 */
abstract class BackendBase extends AppTest {

    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(new File("target/stub-uploads"));
        pointAt(backend.start(0), BACKEND);
        MainActivity.initialized = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
