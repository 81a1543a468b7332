/*
 * Shows a fixed list of three example pictures as a setup step, with Next/Back forwarded to the
 * host SetupActivity. onCreateView reads an optional SKIP_TERMS boolean from the fragment
 * arguments and, when it is true, relabels Next with the OK text. onViewCreated then fills the
 * list from hard-coded drawable ids through an adapter that builds ImageView rows.
 */
package app.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import us.evveno.android.R;
import us.evveno.android.setup.SetupActivity;

public class ImageSetupFragment extends androidx.fragment.app.Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Stays false when the fragment has no arguments or the extra is absent, because getBoolean
     * returns false for a missing key.
     */
    private boolean skipTerms;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.setup_expressions, viewGroup, false);
        this.listView = (ListView) inflate.findViewById(R.id.list);
        Button button = (Button) inflate.findViewById(R.id.nextButton);
        button.setOnClickListener(view -> ((SetupActivity) requireActivity()).onNextClick(inflate));
        ((Button) inflate.findViewById(R.id.backButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onBackClick(inflate));
        if (getArguments() != null) {
            this.skipTerms = getArguments().getBoolean("us.evveno.android.setup.extra.SKIP_TERMS");
        }
        if (this.skipTerms) {
            button.setText(R.string.ok_button);
        }
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        final androidx.fragment.app.FragmentActivity activity = requireActivity();
        ArrayList arrayList = new ArrayList();
        arrayList.add(Integer.valueOf(R.drawable.img_fractions1));
        arrayList.add(Integer.valueOf(R.drawable.img_fractions2));
        arrayList.add(Integer.valueOf(R.drawable.img_exponent1));
        // The layout id given to the super constructor is not used for binding, because getView is
        // overridden and inflates its rows itself.
        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<Integer>(activity, R.layout.setup_image_item, arrayList) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                ImageView imageView;
                // convertView is a recycled row offered by the ListView, and reusing it avoids
                // inflating a new ImageView while scrolling; both branches assume the root of
                // setup_image_item is an ImageView.
                if (convertView == null) {
                    imageView = (ImageView) LayoutInflater.from(activity).inflate(R.layout.setup_image_item, viewGroup, false);
                } else {
                    imageView = (ImageView) convertView;
                }
                Integer num = getItem(i);
                // A null item leaves the recycled view showing whatever image it already had.
                if (num != null) {
                    imageView.setImageResource(num.intValue());
                }
                return imageView;
            }
        };
        this.listView.setAdapter(arrayAdapter);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
    }
}
