/*
 * Starts the loopback stand-ins of stubs/ by hand: the backend on 8080, the portal and campus gateway on 8081 and
 * the speed-test download on 8082 (or the ports given), and prints their addresses. Tests start their own.
 */
package com.soldetra.stubs;

import java.io.File;

public class Stubs {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStub backend = new BackendStub(new File("target/stub-uploads"));
        PortalStub portal = new PortalStub();
        portal.addCampusAccount("student", "secret");
        System.out.println("backend " + backend.start(port));
        System.out.println("portal  " + portal.start(port + 1));
        System.out.println("speed   " + new SpeedStub().start(port + 2));
    }
}
