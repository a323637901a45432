/*
 * Builder for service components. It needs a service before build and then returns a new
 * EmptySeldezoScreen. The parent component is kept from construction.
 */
package com.seldezo.ui;

import android.app.Service;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.internal.Preconditions;

import java.util.Objects;

final class ServiceComponentBuilderImpl implements BaseComponent.BaseBuilder {

    private final AppComponent2 parent;
    private Service service;

    @Override
    public final ServiceComponentBuilder service(Service service) {
        // A null service fails here with NullPointerException instead of being stored.
        Objects.requireNonNull(service);
        this.service = service;
        return this;
    }

    @Override
    public final ServiceComponent build() {
        // build throws when service was never called, so service must be set first.
        Preconditions.checkBuilderRequirement(this.service, Service.class);
        return new EmptySeldezoScreen();
    }

    ServiceComponentBuilderImpl(AppComponent2 parent) {
        this.parent = parent;
    }
}
