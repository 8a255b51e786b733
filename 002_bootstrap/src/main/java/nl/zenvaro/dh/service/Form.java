package nl.zenvaro.dh.service;

import javax.swing.JPanel;

import nl.zenvaro.util.ThreadUtil;

/**
 * A screen of the client over one service.
 */
public abstract class Form extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Time between the pings that keep the session alive. */
    public final static long KEEP_SESSION_ALIVE_MILLIS = 5 * 60 * 1000;

    private final Class iServiceInterface;

    private FormContext iFormContext = null;

    private Service iService = null;

    /**
     * @param serviceInterface the interface of the form's service
     */
    protected Form(Class serviceInterface) {
        iServiceInterface = serviceInterface;
    }

    public void setFormContext(FormContext formContext) {
        iFormContext = formContext;
    }

    public FormContext getFormContext() {
        return iFormContext;
    }

    /**
     * @return the form's service, made the first time through the form context
     */
    public synchronized Service getService() {
        if (iService == null) {
            iService = iFormContext.createService(getClass(), iServiceInterface);
        }
        return iService;
    }

    /**
     * Builds the form's components.
     */
    public abstract void initGui();

    /**
     * Loads the form's data.
     */
    public abstract void initData();

    /**
     * Starts a daemon thread that pings the service every few minutes.
     */
    public void startKeepSessionAliveTimer() {
        Thread lThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    ThreadUtil.sleepForced(KEEP_SESSION_ALIVE_MILLIS);
                    getService().ping();
                }
            }
        }, "DH2RIAKA-" + getClass().getSimpleName());
        lThread.setDaemon(true);
        lThread.start();
    }
}
