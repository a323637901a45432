/*
 * Runs one of two deferred jobs, chosen by kind. Kind 0 closes the InputStream in first and then
 * the MessageStream in second. Any other kind passes the list in second to
 * UserListActivity.applyUserList for the activity in first.
 */
package app.connection;

import com.seldezo.ui.UserListActivity;

import java.io.InputStream;
import java.util.List;

public final class CleanupTask
implements Runnable {

	public final int kind;
    public final Object first;
    public final Object second;

    public CleanupTask(Object first, Object second, int kind) {
    	this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
    	
        switch (this.kind) {
        	case 0: {
	            InputStream in = (InputStream)this.first;
	            MessageStream endpoint = (MessageStream)this.second;
	            // Each close is tried on its own and its failure is swallowed, so the stream still
	            // gets closed if closing the input fails.
	            try {
	                in.close();
	            }
	            catch (Throwable throwable) {}
	            try {
	            	endpoint.close();
	            }
	            catch (Throwable throwable) {}
	            break;
        	}
        	default: {
	            UserListActivity userListActivity = (UserListActivity)this.first;
	            List list = (List)this.second;
	            UserListActivity.applyUserList(userListActivity, list);
        	}
        }
    }
}
