package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.brinodex.programmertk.R;

/**
 * Asks which side's values win when the app and the transmitter differ. The hosting activity must
 * implement DataSyncListener and gets the choice.
 */
public class DataSyncFragmentDialog extends DialogFragment {

    public interface DataSyncListener {
        void OnSelect(boolean is_Write_Packet);
        void OnCancel();
    }

    public static DataSyncFragmentDialog newInstance() {
        return new DataSyncFragmentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DataSyncListener listener = (DataSyncListener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.sync_required);
        builder.setMessage(R.string.sync_required_message);

        // Transmitter keeps the transmitter's values, App pushes the app's values.
        builder.setPositiveButton(R.string.transmitter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.OnSelect(false);
            }
        });

        builder.setNeutralButton(R.string.app, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.OnSelect(true);
            }
        });

        builder.setNegativeButton(R.string.abort_sync, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.OnCancel();
            }
        });

        // Only the three buttons close the dialog.
        setCancelable(false);

        return builder.create();
    }
}
