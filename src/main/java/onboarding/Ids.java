package onboarding;

import com.ibnux.banten.R;

/**
 * The view ids of the onboarding host layout (onboarding_wrapper), under the name its binding uses.
 */
public final class Ids {
    public static final int onboarding_host_progress_indicator = R.id.onboarding_host_progress_indicator;
    public static final int onboarding_host_fragment = R.id.onboarding_host_fragment;

    private Ids() {
    }
}
