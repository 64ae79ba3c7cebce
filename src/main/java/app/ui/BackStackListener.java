package app.ui;

import androidx.fragment.app.FragmentManager;

import com.lorsalor.explorer.UsbExplorerActivity;


public final class BackStackListener implements FragmentManager.OnBackStackChangedListener
{
    public final UsbExplorerActivity activity;
    public final FragmentManager fragmentManager;

    public BackStackListener( UsbExplorerActivity activity, FragmentManager fragmentManager )
    {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onBackStackChanged()
    {
        // Leaving the settings drops the cached editors, so changed settings apply to the next
        // edit; the listener then removes itself.
        this.activity.fileActions.f();
        this.fragmentManager.removeOnBackStackChangedListener( this );
    }
}
