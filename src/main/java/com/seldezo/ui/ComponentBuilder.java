package com.seldezo.ui;

public final class ComponentBuilder {
    private r8.b_2 module;

    ComponentBuilder() {
    }

    /**
     * Passes the module set via setModule to AppComponent2.
     */
    public final AppComponent build() {
        g9.i_2.a(this.module, r8.b_2.class);
        return new AppComponent2(this.module);
    }

    public final ComponentBuilder setModule(r8.b_2 module) {
        this.module = module;
        return this;
    }
}
