/*
 * Runs every test under Robolectric while keeping the stub server outside the sandbox. The
 * constructor starts the server on the stub.port system property, or StubServer.DEFAULT_PORT if
 * that is unset. createClassLoaderConfig() keeps the stubserver and Gson packages out of
 * Robolectric's instrumented class loader, so the tests and the runner share the same server
 * classes and state.
 */
package com.elvinex.attendance.ucheckplussisulmanager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Runs the tests under Robolectric with the server stand-in started once, outside the sandbox, so
 * that every test class talks to the same server and resets the same state.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Integer.getInteger falls back to DEFAULT_PORT when stub.port is unset or not a number.
        StubServer.start(Integer.getInteger("stub.port", StubServer.DEFAULT_PORT));
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without these exclusions each sandbox would load its own StubServer class, and
        // StubServer.reset() in setUpDevice() would act on a different instance than the started
        // one.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("com.google.gson")
                .build();
    }
}
