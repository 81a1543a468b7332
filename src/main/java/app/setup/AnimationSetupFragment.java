/*
 * Shows one setup step with an animated keyboard image and Next/Back buttons that pass the
 * inflated root to the host SetupActivity. onCreateView stores the ImageView and loads its
 * background and frame drawables. onResume later starts the animation, so it starts again each
 * time the fragment resumes.
 */
package app.setup;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import us.evveno.android.R;
import us.evveno.android.setup.SetupActivity;

public class AnimationSetupFragment extends androidx.fragment.app.Fragment {
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The click lambdas below cast requireActivity() to SetupActivity, so this fragment must
        // be hosted by that activity or a click throws ClassCastException.
        final View inflate = layoutInflater.inflate(R.layout.setup_keyboard, viewGroup, false);
        this.imageView = (ImageView) inflate.findViewById(R.id.image);
        this.imageView.setBackgroundResource(R.drawable.anim_keyboard_bkg);
        this.imageView.setImageResource(R.drawable.anim_keyboard);
        ((Button) inflate.findViewById(R.id.nextButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onNextClick(inflate));
        ((Button) inflate.findViewById(R.id.backButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onBackClick(inflate));
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        Drawable drawable = this.imageView.getDrawable();
        // If the image resource does not produce an AnimationDrawable, nothing is started and the
        // image stays still.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }
}
