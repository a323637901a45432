/*
 * An Action that, when run, posts a ServiceRunnable3 built with kind 0 through its
 * SessionManager's postTask and does nothing else.
 */
package app.chat;

import app.settings2.Action;

public final class ConnectTrigger implements Action {
    public final SessionManager owner;


    public ConnectTrigger(SessionManager self) {
        this.owner = self;
    }


    @Override
    public void run() {
        SessionManager self = this.owner;

        self.postTask(new ServiceRunnable3(self, 0));
    }


}
