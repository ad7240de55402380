package cz.bellano.android.app.ecko.ui.navigation;

import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

/**
 * A screen of the app that shows a progress dialog while it loads.
 */
public class CustomFragment extends Fragment {
    private ProgressDialog progressDialog;

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
