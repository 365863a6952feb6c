package com.calranix.m3uplayer;

import org.junit.After;
import org.junit.Before;

/** Runs MainActivity on the device stand-in against a fresh provider stand-in. */
public abstract class AppTest {
    ProviderServer provider;
    Device device;

    @Before public void open() throws Exception {
        provider = new ProviderServer(0);
        device = new Device();
        device.start();
    }

    @After public void close() {
        device.app.pause().stop().destroy();
        provider.stop();
    }

    String act(String... lines) throws Exception {
        for (String line : lines) device.act(line);
        return device.screen();
    }

    String signIn(String server, String user, String pass) throws Exception {
        return act("type Server or playlist URL " + server, "type Username " + user, "type Password " + pass, "click Sign in", "wait 200");
    }

    long requests(String line) {
        synchronized (provider.log) {
            return provider.log.stream().filter(line::equals).count();
        }
    }
}
