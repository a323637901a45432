package app.login;

import app.core.BaseTask;

/**
 * One server a sign-in tries, with the task that tries it; when the sign-in is called off, every
 * endpoint's task is cancelled (MultiCallTask).
 */
public interface Endpoint {
    BaseTask getTask();
}
