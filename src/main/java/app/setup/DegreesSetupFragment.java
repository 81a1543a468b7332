/*
 * Lets the user pick how angles are treated during setup and saves the choice under the preference
 * key trigMode. onCreateView inflates the list and wires Next/Back to the host SetupActivity.
 * onViewCreated then builds the two-row adapter and checks the stored mode, so it relies on
 * listView already being set by onCreateView. Tapping a row saves at once, without waiting for
 * Next.
 */
package app.setup;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.R;
import us.evveno.android.setup.SetupActivity;

/**
 * Setup step that chooses the trig mode. Row 0 is degrees and row 1 is radians. getView, onViewCreated and
 * onItemClick all rely on this order.
 */
public class DegreesSetupFragment extends androidx.fragment.app.Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private List options;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.setup_degrees, viewGroup, false);
        this.listView = (ListView) inflate.findViewById(R.id.list);
        ((Button) inflate.findViewById(R.id.nextButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onNextClick(inflate));
        ((Button) inflate.findViewById(R.id.backButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onBackClick(inflate));
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        ArrayList arrayList = new ArrayList();
        this.options = arrayList;
        arrayList.add(getString(R.string.degrees_radians_degrees_option));
        this.options.add(getString(R.string.degrees_radians_radians_option));
        // Passing the platform text1 id lets the stock ArrayAdapter binding fill in each label, so
        // getView only has to add the picture.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.setup_degrees_item, android.R.id.text1, this.options) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                View itemView = super.getView(i, convertView, viewGroup);
                TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
                Resources resources = DegreesSetupFragment.this.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                // Any row other than 0 gets the radians image, which matches because the list
                // holds exactly two entries.
                if (i == 0) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.img_degrees, null));
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.img_radians, null));
                }
                // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this is an 8dp gap between label and
                // picture, for example 16 pixels on a screen with density 2.0.
                textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(1, 8.0f, displayMetrics));
                // 48 is Gravity.TOP, which keeps the label at the top of the row above its bottom
                // drawable.
                textView.setGravity(48);
                return itemView;
            }
        };
        this.listView.setAdapter(arrayAdapter);
        this.listView.setOnItemClickListener(this);
        // Mode 1 is ListView.CHOICE_MODE_SINGLE, so setItemChecked below leaves a single row
        // marked.
        this.listView.setChoiceMode(1);
        String string = SettingsHelper.getPrefs(activity).getString("trigMode", "radians");
        // Only the exact string radians maps to row 1, and degrees or any other stored value
        // selects row 0; with nothing stored, the default radians gives row 1.
        int i = "radians".equals(string) ? 1 : 0;
        this.listView.setItemChecked(i, true);
        this.listView.setSelection(i);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        SharedPreferences prefs = SettingsHelper.getPrefs(activity);
        String str = "radians";
        // Row 0 writes degrees and every other index writes radians, the same mapping used when
        // the preference is read back in onViewCreated.
        if (i == 0) {
            str = "degrees";
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("trigMode", str);
        // apply writes the change asynchronously, so the click handler does not wait on disk.
        edit.apply();
    }
}
