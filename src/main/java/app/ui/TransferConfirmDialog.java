/*
 * Asks the user to confirm a pending transfer taken from the activity's ActionViewModel, with a
 * per-type icon, title and summary. The dialog stays tied to the exact CopySummaryConfirm it was
 * built from: it dismisses itself once the model's state has moved on, and it runs the job only
 * while that same state is current. Cancel or back resets the model. OK binds the transfer service
 * if needed and starts the job.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import app.batch.ActionState;
import app.batch.ActionViewModel;
import app.batch.ConfirmMessage;
import app.batch.CopySummaryConfirm;
import app.log.TransferServiceConnection;
import androidx.appcompat.app.AlertDialog;
import filecopy.FileOperationBatch;
import androidx.core.content.res.ResourcesCompat;

import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.util.TransferService;
import com.lanmebex.nexususb.importer.R;

public class TransferConfirmDialog extends androidx.fragment.app.DialogFragment
        implements DialogInterface.OnClickListener
{
    /**
     * Filled in the static block with type 0 (copy icon), 1 (exit icon) and 2 (delete icon); any
     * other type falls back to the warning icon.
     */
    public static final SparseArray iconsByType = new SparseArray();
    public CopySummaryConfirm pendingTransfer;

    @Override
    public final void onStart()
    {
        super.onStart();
        // Compared by identity, so a dialog restored after its state was replaced or reset closes
        // instead of confirming a stale transfer.
        if( ( (UsbExplorerActivity)getActivity() ).getActionViewModel().state != this.pendingTransfer )
        {
            dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog( android.os.Bundle savedInstanceState )
    {
        AlertDialog.Builder dialogBuilderEx = new AlertDialog.Builder( getActivity() );
        ActionState actionState =
            ( (UsbExplorerActivity)getActivity() ).getActionViewModel().state;
        // Any other state gives a dialog with no icon, title, message or buttons, and
        // pendingTransfer stays null.
        if( actionState instanceof CopySummaryConfirm )
        {
            CopySummaryConfirm cs = (CopySummaryConfirm)actionState;
            this.pendingTransfer = cs;
            SparseArray arr = iconsByType;
            int type = cs.type;
            Integer icon = (Integer) arr.get( type );
            boolean customIcon = icon != null;
            Integer drawable = R.drawable.ic_warning_white_24dp;
            if( !customIcon )
            {
                icon = drawable;
            }
            Drawable iconDrawable = ResourcesCompat.getDrawable( this.getResources(), icon, null );
            dialogBuilderEx.setIcon( iconDrawable );
            ConfirmMessage confirm = this.pendingTransfer;
            type = confirm.type;
            String title = TransferService.getActionTitle( this.getActivity(), type );
            dialogBuilderEx.setTitle( title );
            String summary = this.pendingTransfer.summary;
            dialogBuilderEx.setMessage( summary );
            dialogBuilderEx.setPositiveButton( 17039370, this );
            dialogBuilderEx.setNegativeButton( 17039360, this );
        }
        return dialogBuilderEx.create();
    }

    @Override
    public final void onCancel( DialogInterface dialog )
    {
        UsbExplorerActivity activity = (UsbExplorerActivity) this.getActivity();
        ActionViewModel viewModel = activity.getActionViewModel();
        viewModel.reset();
    }

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        UsbExplorerActivity activity = (UsbExplorerActivity)this.getActivity();
        ActionViewModel viewModel = activity.getActionViewModel();
        // Per DialogInterface, -2 is the negative button, which resets the model, and -1 is the
        // positive button; other values do nothing.
        if( which != -2 )
        {
            if( which == -1 )
            {
                ConfirmMessage cs = this.pendingTransfer;
                ActionState state = viewModel.state;
                // The job runs only while the model still holds the state this dialog was built
                // from.
                if( state == cs )
                {
                    TransferServiceConnection service = viewModel.notifier;
                    boolean active = service.bound;
                    // The service is bound only when not already bound, and the bind result is
                    // stored so a later confirmation does not bind it a second time.
                    if( !active)
                    {
                        Context ctx = service.context;
                        Context appCtx = ctx.getApplicationContext();
                        Intent intent = new Intent( ctx, TransferService.class );
                        active = appCtx.bindService( intent, service, 1 );
                        service.bound = active;
                    }
                    FileOperationBatch job = cs.job;
                    viewModel.runTransfer( viewModel.pendingAction, job );
                }
            }
        }
        else
        {
            viewModel.reset();
        }
    }

    static
    {
        int transfer = ActionViewModel.TRANSFER_CODE;
        TransferConfirmDialog.iconsByType.put( 2, R.drawable.ic_delete_white_24dp );
        TransferConfirmDialog.iconsByType.put( 0, R.drawable.ic_content_copy_white_24dp );
        TransferConfirmDialog.iconsByType.put( 1, R.drawable.ic_exit_to_app_white_24dp );
    }
}
