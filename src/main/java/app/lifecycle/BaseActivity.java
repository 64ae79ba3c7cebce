/*
 * Base activity that sends key events through ZipEntryReflection, falling back to the framework's
 * own handling, and runs ActivityHooks.attach during onCreate. It owns a u_2 built over itself and
 * updates it before the instance state is saved.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.j0_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.u_2;

import app.storage.docs.ZipEntryReflection;

import com.lanmebex.nexususb.NexusUsbApplication;

import hooks.ActivityHooks;

import input.SuperKeyDispatcher;

public abstract class BaseActivity extends Activity implements s_2, SuperKeyDispatcher {
    public final u_2 lifecycleRegistry = new u_2(this);

    public BaseActivity() {
        super();
    }

    /**
     * Calls Activity's dispatchKeyEvent directly, skipping the override below.
     * ZipEntryReflection.dispatch receives this activity as the SuperKeyDispatcher.
     */
    @Override
    public final boolean superDispatchKeyEvent(final KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final View decorView = this.getWindow().getDecorView();
        // preDispatch runs only when a decor view exists. If it returns true, the event counts as
        // handled and dispatch is not called.
        return (decorView != null && ZipEntryReflection.preDispatch(decorView, event))
                || ZipEntryReflection.dispatch(this, decorView, this, event);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(final KeyEvent event) {
        final View decorView = this.getWindow().getDecorView();
        return (decorView != null && ZipEntryReflection.preDispatch(decorView, event)) || super.dispatchKeyShortcutEvent(event);
    }

    public NexusUsbApplication getApp() {
        return (NexusUsbApplication) this.getApplication();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the field makes sure its class is initialized.
        final int unused = j0_2.X;
        ActivityHooks.attach(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Both registry calls are made before super.onSaveInstanceState.
        this.lifecycleRegistry.i1("markState");
        this.lifecycleRegistry.l1();
        super.onSaveInstanceState(outState);
    }
}
