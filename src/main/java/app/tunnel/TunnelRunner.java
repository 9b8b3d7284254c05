package app.tunnel;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * TEMP tunnel placeholder: does nothing. The real packet loop is written in another branch and
 * replaces this file at merge.
 */
public class TunnelRunner {
    public TunnelRunner(VpnCallback callback, FileInputStream in, FileOutputStream out) {
    }

    public void run() {
    }

    public void stop() {
    }
}
