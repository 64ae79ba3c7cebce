package app.ui;

import androidx.fragment.app.l0_2;

import com.lorsalor.explorer.UsbExplorerActivity;
import session.PendingEdit;

import java.util.ArrayList;

public final class BackStackListener implements androidx.fragment.app.i0_2
{
    public final UsbExplorerActivity activity;
    public final l0_2 fragmentManager;

    public BackStackListener( UsbExplorerActivity activity, l0_2 fragmentManager )
    {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void i()
    {
        PendingEdit.current = null;
        this.activity.fileActions.f();
        ArrayList backStackListeners = this.fragmentManager.k;
        if( backStackListeners != null)
        {
            backStackListeners.remove( this );
        }
    }
}
