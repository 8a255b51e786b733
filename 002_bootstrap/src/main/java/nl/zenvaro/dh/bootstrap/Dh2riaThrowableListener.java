/*
 * Handles a failure reported in the client. It appends each line collected through
 * addAdditionalInfo to a description of the throwable, logs the result and posts it to the server
 * through the bootstrap. Then it tells the user in a dialog whether the report got through.
 */
package nl.zenvaro.dh.bootstrap;

import java.util.ArrayList;
import java.util.List;

import nl.zenvaro.util.ExceptionUtil;

import org.apache.log4j.Logger;
import org.welrito.swing.JOptionPane;
import org.welrito.swing.ThrowableListener;

/**
 * Shows the user a failure and reports it, with the collected additional info, to the server.
 */
public class Dh2riaThrowableListener implements ThrowableListener {
    static Logger log4j = Logger.getLogger(Dh2riaThrowableListener.class.getName());

    private final Bootstrap iBootstrap;

    /**
     * Lines appended to every report. Both methods lock on this before touching the list.
     */
    private final List<String> iAdditionalInfo = new ArrayList<String>();

    public Dh2riaThrowableListener(Bootstrap bootstrap) {
        iBootstrap = bootstrap;
    }

    /**
     * Adds a line to every later report.
     */
    public synchronized void addAdditionalInfo(String info) {
        iAdditionalInfo.add(info);
    }

    public void throwableThrown(Throwable throwable) {
        StringBuilder lReport = new StringBuilder(ExceptionUtil.describe(throwable));
        // Locking on this, as addAdditionalInfo does, stops a line added from another thread from
        // changing the list while it is being copied.
        synchronized (this) {
            for (String lInfo : iAdditionalInfo) {
                lReport.append('\n').append(lInfo);
            }
        }
        log4j.error(lReport);
        // The dialog appears only after sending has succeeded or failed, so its text can say
        // which.
        boolean lSent = iBootstrap.error(lReport.toString());
        JOptionPane.showErrorMessageDialog(iBootstrap, "Er is een fout opgetreden: " + throwable
                + (lSent ? "\nDe fout is gemeld." : "\nDe fout kon niet gemeld worden."));
    }
}
