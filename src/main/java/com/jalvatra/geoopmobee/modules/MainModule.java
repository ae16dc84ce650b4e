/*
 * Guice module whose configure step registers no bindings of its own.
 */
package com.jalvatra.geoopmobee.modules;

import com.google.inject.AbstractModule;

public class MainModule extends AbstractModule {

    public MainModule() {
    }

    @Override
    public void configure() {
    }

}
