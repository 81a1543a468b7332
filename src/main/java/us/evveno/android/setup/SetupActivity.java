/*
 * Walks a setup wizard through five steps, each a fragment placed in the setup container: language
 * (0), degrees (1), animation (2), image (3) and terms (4). The step comes from the intent,
 * defaulting to 1, and is saved across recreation. Next and back move one step at a time, and
 * showStep swaps the fragment and updates the toolbar title. Going forward past the last step
 * saves a dated terms-acceptance string, while backing out below step 1 sets AppFlags.premiumFlag
 * and closes.
 */
package us.evveno.android.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.setup.AnimationSetupFragment;
import app.setup.DegreesSetupFragment;
import app.setup.ImageSetupFragment;
import app.setup.LanguageSetupFragment;
import app.setup.TermsSetupFragment;

import app.settings.AppFlags;
import app.settings.SettingsHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

import us.evveno.android.R;

public class SetupActivity extends AppCompatActivity {
    private static final String EXTRA_STEP = "us.evveno.android.setup.extra.STEP";
    /**
     * Defaults to true when absent. It is passed to the image step and lets next there finish
     * without the terms step.
     */
    private static final String EXTRA_SKIP_TERMS = "us.evveno.android.setup.extra.SKIP_TERMS";

    private int step;
    private boolean skipTerms;

    @Override
    protected void onCreate(Bundle state) {
        // Requested before super.onCreate and setContentView, because window features must be
        // requested before content is added.
        getDelegate().requestWindowFeature(1);
        super.onCreate(state);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.setup);

        Toolbar appToolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(appToolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
        }
        // Content draws behind the system bars, so the container is padded by the system-bar
        // bottom inset; CONSUMED keeps children from applying it again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.setup), (v, windowInsets) -> {
            int navInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(0, 0, 0, navInset);
            return WindowInsetsCompat.CONSUMED;
        });

        final Intent intent = getIntent();
        step = intent.getIntExtra(EXTRA_STEP, 1);
        skipTerms = intent.getBooleanExtra(EXTRA_SKIP_TERMS, true);
        // On recreation the fragment manager restores the current fragment, so only the title is
        // set; calling showStep here would replace that fragment with a new one.
        if (state != null) {
            step = state.getInt(EXTRA_STEP, step);
            updateTitle();
        } else {
            showStep();
        }

        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        dispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SetupActivity.this.onBackClick(null);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt(EXTRA_STEP, step);
    }

    /**
     * Step values outside 0 to 4 leave both the fragment and the title unchanged.
     */
    private void showStep() {
        Fragment f = null;
        switch (step) {
            case 0:
                f = new LanguageSetupFragment();
                break;
            case 1:
                f = new DegreesSetupFragment();
                break;
            case 2:
                f = new AnimationSetupFragment();
                break;
            case 3:
                f = new ImageSetupFragment();
                Bundle args = new Bundle();
                args.putBoolean(EXTRA_SKIP_TERMS, skipTerms);
                f.setArguments(args);
                break;
            case 4:
                f = new TermsSetupFragment();
                break;
        }
        if (f != null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.setup, f, "setup");
            t.setTransition(0);
            t.commit();
            updateTitle();
        }
    }

    private void updateTitle() {
        CharSequence title = null;
        switch (step) {
            case 0:
                title = getText(R.string.language_preference);
                break;
            case 1:
                title = getText(R.string.degrees_radians_preference);
                break;
            case 2:
                title = getText(R.string.keyboard_category);
                break;
            case 3:
                title = getText(R.string.expressions_title);
                break;
            case 4:
                String t = getString(R.string.terms_of_service_title);
                // The title string is parsed as HTML, so markup in it is rendered.
                title = Html.fromHtml(t);
                break;
        }
        if (title != null) {
            ActionBar bar = getSupportActionBar();
            // Throws if there is no action bar; setSupportActionBar in onCreate provides one.
            Objects.requireNonNull(bar);
            bar.setTitle(title);
        }
    }

    public void onBackClick(View view) {
        // The step is decremented first, so back from step 1 or 0 finishes instead of showing step
        // 0; the language step is reached only when the intent starts there.
        if (--step >= 1) {
            showStep();
        } else {
            // Set on every exit through back, whichever step it started from.
            AppFlags.premiumFlag = true;
            finish();
        }
    }

    public void onNextClick(View view) {
        // With skipTerms, next at the image step finishes, so the terms step is never shown.
        if (step == 4 || (skipTerms && step == 3)) {
            SharedPreferences prefs = SettingsHelper.getPrefs(this);
            Calendar date = new GregorianCalendar();
            // Calendar months are 0-based, hence the + 1. Locale.US keeps the digits ASCII, giving
            // accepted-v2- followed by a four-digit year and a two-digit month and day.
            String state = String.format(Locale.US, "accepted-v2-%04d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
            SettingsHelper.saveAcceptedTerms(prefs, state);
            finish();
        } else {
            step++;
            showStep();
        }
    }
}
