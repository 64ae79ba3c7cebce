/*
 * Builds one of three objects on demand, chosen by the kind code fixed at construction and the two
 * stored objects whose runtime types that code implies. Kind 0 makes a KeyedStore from an
 * AppInstance key and a Context. Kind 1 dispatches an o4_2 through a Component's dispatcher. Any
 * other kind, including the 2 set by the Context constructor, makes a NamedStore.
 */
package app.profile;

import android.content.Context;

import androidx.appcompat.widget.o4_2;

import app.cache.NamedStore;
import app.component.Component;
import app.component.ComponentSpec;
import app.inject.Provider;
import app.service.RegisteredService;
import app.storage.KeyedStore;

public final class ComponentFactory implements Provider {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Callers must pair kind with matching objects, because get casts first and second by kind and
     * a mismatch throws ClassCastException.
     */
    public ComponentFactory(Object first, int kind, Object second) {

        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    public ComponentFactory(Context context, String appId) {

        this.kind = 2;
        this.second = context;
        this.first = appId;
    }

    @Override
    public final Object get() {

        switch (this.kind) {
            case 0:
            {
                AppInstance app = (AppInstance) this.first;
                Context context = (Context) this.second;
                String key = app.key();
                RegisteredService service = (RegisteredService) app.components.get(RegisteredService.class);
                return new KeyedStore(context, key);
            }
            case 1: {

                ComponentSpec spec = (ComponentSpec) this.first;
                Component component = (Component) this.second;
                // Forces a NullPointerException for a null spec before anything is dispatched.
                spec.getClass();
                return component.dispatcher.dispatch(new o4_2(component, spec));
            }

            // Every kind other than 0 or 1 lands here, not only 2.
            default: {

                Context context = (Context) this.second;
                String appId = (String) this.first;
                return new NamedStore(context, appId);
            }
        }
    }
}
