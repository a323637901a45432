/*
 * Single click listener class that serves two unrelated click handlers, chosen by an integer kind
 * fixed at construction. Kind 0 notifies a survey choice listener about a holder and its choice;
 * any other kind forwards a history item action click with a string.
 */
package app.listeners;

import android.view.View;

import com.seldezo.onboarding.model.SurveyChoice;
import com.seldezo.ui.HistoryItem;

import app.history4.HistoryButtonAction;

public final class ClickDispatchListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public ClickDispatchListener(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        // The casts happen only when a click arrives, so arguments that don't match the chosen
        // kind fail then with ClassCastException.
        switch (kind) {
            case 0:
                SurveyChoiceAdapter.ChoiceViewHolder.notifyChoice((SurveyChoiceAdapter.OnChoiceListener) target, (SurveyChoiceAdapter.ChoiceViewHolder) first, (SurveyChoice) second);
                break;
            default:
                HistoryItem.onActionClick((HistoryItem) target, (HistoryButtonAction) first, (String) second);
                break;
        }
    }
}
