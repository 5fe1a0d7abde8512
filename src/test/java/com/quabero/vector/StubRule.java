package com.quabero.vector;

import com.quabero.vector.util.SharedPref;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import mobileorder.MobileOrderServer;

/**
 * Starts the stand-in MobileOrder server on a free port of 127.0.0.1 and points the app's
 * network settings at it, as the network dialog stores them.
 */
public class StubRule extends ExternalResource {

    public MobileOrderServer server;

    private int port;

    @Override
    protected void before() throws Throwable {
        server = new MobileOrderServer(MobileOrderServer.DATA_FILE, 0);
        server.start();
        port = server.getPort();
        SharedPref sp = new SharedPref(RuntimeEnvironment.getApplication());
        sp.setDMS("DMS1");
        sp.setIP("127.0.0.1");
        sp.setPort(String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Starts the stand-in again, on the same port and from its data file, after a test stopped it. */
    public void restart() throws Exception {
        server = new MobileOrderServer(MobileOrderServer.DATA_FILE, port);
        server.start();
    }

    /** Stores the credentials as a login does. */
    public void storeUser(String user, String password) {
        SharedPref sp = new SharedPref(RuntimeEnvironment.getApplication());
        sp.setUser(user);
        sp.setPassword(password);
    }
}
