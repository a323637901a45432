package com.seldezo.ui;

public final class ActionRunnable3 implements Runnable {

  public ActionRunnable3(Object activity,
		int kind)
  {
	this.action = kind;
	this.target = activity;
  }

  public final Object target;
  public final int action;

  @Override
  public final void run()
  {
	  // action fixes the required type of target. 0 needs ResultHandler, 1 needs
	  // SendLocationActivity, 2 needs Svc, and any other value needs SeldezoActivityBase.
	  switch (this.action)
	  {
	  	case 0:
	  		ProfileActivity.ResultHandler listener = (ProfileActivity.ResultHandler)target;
		    listener.activity.setResult(22);
		    listener.activity.finish();
		    return;
	  	case 1:
	  		 SendLocationActivity.cancelSend((SendLocationActivity)target);
			return;
	  	case 2:
			 Svc.onHeartbeat((Svc)target);
			return;
			default:

				SeldezoActivityBase.recreateOnFontBoostChange((SeldezoActivityBase)target);
	  }
  }
}
