package com.seldezo.ui;

import builders.BuilderContract;
import components.ComponentContract;
import generated.GeneratedContract;
import markers.ComponentMarker;
import scopes.ScopeMarker;

/**
 * Scoped component whose builder contract is declared by ComponentModule.
 */
@ComponentMarker
@ScopeMarker
public abstract class ActivityComponent implements ComponentContract, GeneratedContract {
    @ComponentMarker.BuilderMarker
    interface ComponentModule extends BuilderContract {
    }
}
