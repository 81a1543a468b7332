/*
 * Shows the terms setup step. It renders the paid_version_text string as HTML into termsPaidText
 * and forwards Next/Back to the host SetupActivity with the inflated root.
 */
package app.setup;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import us.evveno.android.R;
import us.evveno.android.setup.SetupActivity;

public class TermsSetupFragment extends androidx.fragment.app.Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The next line reads resources through viewGroup, so this fragment needs a non-null
        // container when it is inflated.
        final View inflate = layoutInflater.inflate(R.layout.setup_terms, viewGroup, false);
        ((TextView) inflate.findViewById(R.id.termsPaidText)).setText(Html.fromHtml(viewGroup.getResources().getString(R.string.paid_version_text)));
        ((Button) inflate.findViewById(R.id.nextButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onNextClick(inflate));
        ((Button) inflate.findViewById(R.id.backButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onBackClick(inflate));
        return inflate;
    }
}
