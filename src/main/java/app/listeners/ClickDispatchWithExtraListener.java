/*
 * Click listener like the two-argument variant but carrying three arguments, with the handler
 * chosen by an integer kind fixed at construction. Kind 0 reports a survey choice selection
 * together with its adapter; any other kind forwards a profile click on a history item with a
 * contact, a string and a base item.
 */
package app.listeners;

import android.view.View;

import com.seldezo.onboarding.model.SurveyChoice;
import com.seldezo.ui.HistoryItem;

import app.contacts.model.Contact;

import app.history2.BaseItem;

public final class ClickDispatchWithExtraListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public ClickDispatchWithExtraListener(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        // Every kind other than 0 takes the history branch, and each argument is cast only at
        // click time.
        switch (kind) {
            case 0:
                SurveyChoiceAdapter.ChoiceViewHolder.notifySelected((SurveyChoiceAdapter.OnChoiceListener) target, (SurveyChoiceAdapter.ChoiceViewHolder) first, (SurveyChoice) second, (SurveyChoiceAdapter) third);
                break;
            default:
                HistoryItem.onProfileClick((HistoryItem) target, (Contact) first, (String) second, (BaseItem) third);
                break;
        }
    }
}
