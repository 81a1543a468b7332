package rewardui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import us.evveno.android.R;

/**
 * RewardActivity's last step: the MESSAGE and IMAGE arguments (success or failure); its button
 * calls the activity's onNextClick.
 */
public class RewardMessageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reward_message, container, false);
        Bundle args = getArguments();
        if (args != null) {
            String message = args.getString("us.evveno.android.reward.extra.MESSAGE");
            if (message != null) {
                ((TextView) view.findViewById(R.id.rewardMessage)).setText(message);
            }
            int image = args.getInt("us.evveno.android.reward.extra.IMAGE", 0);
            if (image != 0) {
                ((ImageView) view.findViewById(R.id.rewardImage)).setImageResource(image);
            }
        }
        return view;
    }
}
