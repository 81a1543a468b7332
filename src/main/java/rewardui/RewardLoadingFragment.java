package rewardui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import us.evveno.android.R;

/** RewardActivity's second step, while the video loads; its buttons call the activity's onBackClick/onNextClick. */
public class RewardLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reward_loading, container, false);
    }
}
