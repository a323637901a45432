package app.chat;

import app.ui.AppGlobals;
import app.ui.LogSnapshot;
import app.ui.Logger;

/** Debug only (to be removed): prints the app's log. */
final class DebugLog {
    static void install() {
        AppGlobals.setLogSink(new Logger() {
            public int getLevel() { return 0; }
            public void info(String m) { System.out.println("I " + m); }
            public void clear() { }
            public void debug(String m) { System.out.println("D " + m); }
            public void setLevel(int l) { }
            public void error(String m, Throwable t) { System.out.println("E " + m + (t != null ? " " + t : "")); if (t != null) t.printStackTrace(System.out); }
            public void error(String m) { error(m, null); }
            public void warn(String m) { System.out.println("W " + m); }
            public void w(String m) { warn(m); }
            public LogSnapshot getEntriesSince(long s) { return new LogSnapshot(0L, new String[0]); }
        });
    }
}
