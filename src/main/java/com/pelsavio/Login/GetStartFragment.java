/*
 * Shows a bottom sheet that offers sign-in or a trial, hands the choice to the hosting
 * EulaAgreementActivity and then closes itself. onCreateDialog builds the sheet from a layout and
 * wires both buttons. onStart reports a page view with the install source. Each click handler
 * casts requireActivity() to EulaAgreementActivity, so the fragment must be attached to that
 * activity or the cast throws ClassCastException.
 */
package com.pelsavio.Login;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.R;

public class GetStartFragment extends BottomSheetDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Inflated with a null parent because the dialog, not a view group, receives the view
        // through setContentView below.
        View view = View.inflate(getContext(), R.layout.fragment_get_start, null);

        Button signIn = view.findViewById(R.id.btn_sign_in);
        // The activity call comes before dismiss() while the fragment is still attached, which
        // requireActivity() needs.
        signIn.setOnClickListener((v) -> {
            ((EulaAgreementActivity) requireActivity()).oidcLogin();
            dismiss();
        });

        Button startTrial = view.findViewById(R.id.btn_start_trial);
        startTrial.setOnClickListener((v) -> {
            ((EulaAgreementActivity) requireActivity()).startTrial();
            dismiss();
        });

        dialog.setContentView(view);
        // Runs after setContentView so the design_bottom_sheet container holding the view can be
        // found; making it transparent lets the inflated layout's own background show.
        dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundColor(Color.TRANSPARENT);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent from onStart, so a page view is logged each time the sheet starts, not only when it
        // is first created.
        new TelemetryCollector.ParamBuilder(requireContext(), "get_start", "page_view")
                .addAdditionalInfo("Source", Utils.getUtmSource(requireContext()))
                .send();
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same start, end and flags, so tapping that
     * text starts the trial instead of opening a URL. The new span is set before the old one is
     * removed because its range and flags are read from the old span.
     */
    private void setClickableSpan(@NonNull SpannableStringBuilder builder, @NonNull URLSpan span) {
        int spanStart = builder.getSpanStart(span);
        int spanEnd = builder.getSpanEnd(span);
        int spanFlag = builder.getSpanFlags(span);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ((EulaAgreementActivity) requireActivity()).startTrial();
                dismiss();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Keeps the paint's link colour but drops the underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, spanStart, spanEnd, spanFlag);
        builder.removeSpan(span);
    }

    public static GetStartFragment newInstance() {
        return new GetStartFragment();
    }

}
