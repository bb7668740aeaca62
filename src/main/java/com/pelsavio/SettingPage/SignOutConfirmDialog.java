/*
 * Confirmation dialog for signing out. Cancel only dismisses it, while OK starts a LoginOIDC flow
 * on the host's support fragment manager and then dismisses. In onStart the window is widened to
 * 90 percent of the screen width.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.pelsavio.Login.LoginOIDC;
import com.pelsavio.wifiprotection.R;

public class SignOutConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        View view = View.inflate(getActivity(), R.layout.dialog_signoff_confirm, null);

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view1 -> dismiss());

        Button btnOk = view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view1 -> {
            if (getActivity() != null) {
                // The cast requires the host to be a FragmentActivity, since the builder needs its
                // support fragment manager. With no host attached, the dialog just closes.
                new LoginOIDC.Builder(105)
                        .setAction(1)
                        .setAutoAction(true)
                        .build(((FragmentActivity) getActivity()).getSupportFragmentManager());
            }
            dismiss();
        });

        dialog.setContentView(view);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // For example, a screen 1080 pixels wide gives a dialog 972 pixels wide. This happens in
        // onStart, after onCreateDialog has built the dialog whose window is being resized.
        params.width = (int) (metrics.widthPixels * 0.9);
        getDialog().getWindow().setAttributes(params);
    }

    public static SignOutConfirmDialog newInstance() {
        return new SignOutConfirmDialog();
    }
}
