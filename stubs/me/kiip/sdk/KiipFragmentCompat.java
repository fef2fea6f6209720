/* Stand-in for the Kiip SDK's fragment: showPoptart shows the reward in a dialog and reports its
 * content to the shared instance's content listener. */
package me.kiip.sdk;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

public class KiipFragmentCompat extends Fragment {
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) { dismissListener = listener; }

    public void showPoptart(Poptart poptart) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(poptart.toString()).create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        if (Kiip.getInstance() != null) Kiip.getInstance().reward(poptart);
    }
}
