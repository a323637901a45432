/*
 * An Action that, when run, posts a c_2 built from its SessionManager and 1 through that same
 * manager's postTask and does nothing else.
 */
package app.chat;

import androidx.activity.c_2;

import app.settings2.Action;

public final class ServiceTrigger implements Action {
    public final SessionManager owner;


    public ServiceTrigger(SessionManager self) {
        this.owner = self;
    }


    @Override
    public void run() {
        SessionManager self = this.owner;

        self.postTask(new c_2(self, 1));
    }


}
