package com.seldezo.ui;

import builders.ChildComponentBuilderApi;
import components.ChildComponentApi;
import generated.GeneratedComponentApi;
import injection.SubcomponentDef;
import scopes.ComponentScope;

/**
 * Scoped subcomponent. BaseBuilder is the builder that creates it.
 */
@SubcomponentDef
@ComponentScope
public abstract class BaseComponent implements ChildComponentApi, GeneratedComponentApi {
    @SubcomponentDef.BuilderDef
    interface BaseBuilder extends ChildComponentBuilderApi {
    }
}
