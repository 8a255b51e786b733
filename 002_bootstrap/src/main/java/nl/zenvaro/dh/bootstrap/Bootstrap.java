/*
 * An applet that boots a Swing client and then serves as the context its forms run in. init sets
 * the default locale, configures log4j from an optional resource and records the release
 * properties with the throwable listener. start builds configuration properties keyed by the
 * page's host, adds optional runtime properties and queues startGUI on the event dispatch thread.
 * startGUI installs exception handlers and the look and feel, shows a logo, then calls open, which
 * swaps in the entry form only when its service reports the user active. createService returns a
 * Burlap proxy or an in-process service, wrapped in a handler that logs failures, shows at most
 * one dialog at a time and disables the screen after a connection error.
 */
package nl.zenvaro.dh.bootstrap;

import com.caucho.burlap.client.BurlapProtocolException;
import com.caucho.burlap.client.BurlapProxyFactory;

import de.javasoft.plaf.synthetica.SyntheticaOrangeMetallicLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import nl.zenvaro.dh.service.Form;
import nl.zenvaro.dh.service.FormContext;
import nl.zenvaro.dh.service.Service;
import nl.zenvaro.dh.service.entry.EntryForm;
import nl.zenvaro.dh.service.entry.EntryServiceImpl;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Properties;
import nl.zenvaro.util.ResourceLoader;
import nl.zenvaro.util.ThreadUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.welrito.swing.EDTExceptionHandler;
import org.welrito.swing.SwingUtilities;

/**
 * startGUI passes the applet itself as the FormContext of the entry form, so that form reaches
 * status display, documents, configuration and the error report through the methods below.
 */
public class Bootstrap
        extends JApplet
        implements FormContext {

    private static final long serialVersionUID = 1L;

    public static final String SOURCECODE_VERSION = "$Revision: 1.22 $";

    //------------------------------------------------------------------------

    // Loggers.
    Logger log4j = Logger.getLogger(Bootstrap.class.getName());

    //------------------------------------------------------------------------

    // Applet interne methoden

    @Override
    public void init() {
        // Standaard locale op Nederlands (NL)
        Locale.setDefault(new Locale("NL"));

        // Log4j
        URL lLog4jClientProperties = ResourceLoader.getResource("log4jClient.properties");
        // The log4j resource is optional; when it is absent log4j keeps its existing setup and the
        // info line below logs null.
        if (lLog4jClientProperties != null) {
            PropertyConfigurator.configure(lLog4jClientProperties);
        }
        if (log4j.isInfoEnabled()) {
            log4j.info("Log4j using " + lLog4jClientProperties);
        }

        // Release properties laden
        Properties lReleaseProperties = new Properties();
        URL lReleasePropertiesURL = ResourceLoader.getResource("release.properties");
        if (log4j.isDebugEnabled()) {
            log4j.debug("getting release.properties: " + lReleasePropertiesURL);
        }
        // A missing or unreadable release.properties leaves the Properties empty, and the
        // IOException is ignored so init always completes.
        if (lReleasePropertiesURL != null) {
            try {
                InputStream lReleaseInputStream = lReleasePropertiesURL.openStream();
                lReleaseProperties.load(lReleaseInputStream);
                lReleaseInputStream.close();
            } catch (IOException e) {
                // Ignore this...
            }
        }
        if (log4j.isInfoEnabled()) {
            log4j.info("release.properties = " + lReleaseProperties);
        }
        // iDh2riaThrowableListener is declared further down, but as an instance field initializer
        // it is already set before the container calls init.
        iDh2riaThrowableListener.addAdditionalInfo("release.properties = " + lReleaseProperties);
    }

    @Override
    public void start() {
        // A new ConfigurationProperties is created on each start call, replacing any identifiers
        // and manual properties set by an earlier start.
        iConfigurationProperties = new ConfigurationProperties("dhClient");

        URL lDocumentBase = getDocumentBase();
        // The host identifier is set only when the page came from a host; a document base such as
        // a file URL has an empty host and is skipped.
        if ((lDocumentBase.getHost() != null) && (lDocumentBase.getHost().length() > 0)) {
            iConfigurationProperties.setIdentifier("host", lDocumentBase.getHost());
        }
        iDh2riaThrowableListener.addAdditionalInfo("DocumentBase = " + lDocumentBase);

        // Handmatige configuratie

        try {
            Properties lProperties = new Properties();
            URL lURL = ResourceLoader.getResource("runtime.properties");
            // runtime.properties is optional; an IOException while reading it is printed and start
            // goes on with the configuration as it stands.
            if (lURL != null) {
                if (log4j.isInfoEnabled()) {
                    log4j.info("Loading runtime configuration properties from: " + lURL);
                }
                iDh2riaThrowableListener.addAdditionalInfo("runtime configuration properties = " + lURL);
                InputStream lRuntimeInputStream = lURL.openStream();
                lProperties.load(lRuntimeInputStream);
                lRuntimeInputStream.close();
                iConfigurationProperties.setManualProperties(lProperties);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Start GUI als onderdeel van EDT.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                startGUI();
            }

        });
    }

    /**
     * Start GUI
     */
    public void startGUI() {
        SwingUtilities.setup();

        // set status
        showStatus("starting...");

        // own decorated look and feel for all frames
        JFrame.setDefaultLookAndFeelDecorated(true);
        // The decoration flags only affect frames and dialogs created afterwards, so they are set
        // before any handler or form can open a dialog.
        JDialog.setDefaultLookAndFeelDecorated(true);

        // install local and central exception handlers
        EDTExceptionHandler.install();
        // The same listener also receives the failures that RemoteExceptionCatcher passes to
        // throwableThrown directly.
        EDTExceptionHandler.addThrowableListener(iDh2riaThrowableListener);

        // Set Synthetica
        try {
            // Opnemen licentie-gegevens
            UIManager.put("Synthetica.license.info",
                    new String[]{
                            "Licensee=Example Licensee",
                            "LicenseRegistrationNumber=LICENSE_REGISTRATION_NUMBER",
                            "Product=Synthetica",
                            "LicenseType=Small Business License",
                            "ExpireDate=--.--.----",
                            "MaxVersion=2.999.999"});
            UIManager.put("Synthetica.license.key", "SYNTHETICA_LICENSE_KEY");

            // remove library UI defaults from UIManager
            UIDefaults uiDefaults = UIManager.getDefaults();
            // These UI delegate keys are removed before the new look and feel is set; any
            // exception in this block is printed and the GUI carries on with the look and feel
            // that is current.
            uiDefaults.remove("HyperlinkUI");
            uiDefaults.remove("StatusBarUI");
            uiDefaults.remove("LoginPaneUI");
            uiDefaults.remove("MonthViewUI");
            uiDefaults.remove("TitledPanelUI");
            uiDefaults.remove("HeaderUI");

            uiDefaults.remove("swingx/GroupableTableHeaderUI");

            uiDefaults.remove("swingx/TaskPaneUI");
            uiDefaults.remove("swingx/TaskPaneContainerUI");

            uiDefaults.remove("swingx/TipOfTheDayUI");

            // instantiate and switch to this look and feel
            UIManager.setLookAndFeel(new SyntheticaOrangeMetallicLookAndFeel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Base properties setzen...
        showStatus("setting up applet gui");

        // Frontpage.
        getContentPane().setBackground(new Color(0x6694B0));
        getContentPane().setLayout(new BorderLayout());
        // The logo stays visible until open replaces the content pane, and it remains when open
        // returns early for an inactive user.
        getContentPane().add(new JLabel(new ImageIcon(ResourceLoader.getResource("logo.gif"))), BorderLayout.CENTER);

        // En nu openen.
        open(new EntryForm(), this, "Entry form");
    }

    /**
     * Created with this applet at construction and shared by init, start, startGUI, createService
     * and RemoteExceptionCatcher, each adding context lines to it.
     */
    private Dh2riaThrowableListener iDh2riaThrowableListener = new Dh2riaThrowableListener(this);

    @Override
    public void stop() {
    }

    @Override
    public void destroy() {
    }

    //------------------------------------------------------------------------

    /**
     * Open a form/document.
     */
    public void open(Form form, FormContext formContext, String title) {
        // The context is attached before the service is asked anything, so the form's service
        // calls below run with it in place.
        form.setFormContext(formContext);

        // When the user is not active, a dialog and a status message are shown and the current
        // content pane is left untouched.
        if (!form.getService().checkUserActive()) {
            String lMessage = "Gebruiker is niet actief";
            JOptionPane.showMessageDialog(this, lMessage);
            formContext.showStatus(lMessage);
            return;
        }

        // Nieuwe form opstarten.
        Container lContentPane = getContentPane();
        // removeAll drops the front page or an earlier form; the form then builds its GUI, loads
        // its data and only then starts its keep-alive timer.
        lContentPane.removeAll();
        lContentPane.setLayout(new BorderLayout());
        lContentPane.add(form, BorderLayout.CENTER);
        form.initGui();
        form.initData();
        form.startKeepSessionAliveTimer();
    }

    /**
     * formClass only names the remote endpoint; interfaceClass is what both proxies implement and
     * must extend Service, since the wrapping proxy is cast to it.
     */
    public Service createService(final Class formClass, Class interfaceClass) {
        // Define the interface and object to be used
        final Object lServiceObject;

        // Try to find the webservice
        try {
            this.showStatus("connecting to server");
            URL lCodebaseUrl = this.getCodeBase();
            if (log4j.isInfoEnabled()) {
                log4j.info("CodebaseUrl=" + lCodebaseUrl);
            }
            iDh2riaThrowableListener.addAdditionalInfo("CodebaseUrl=" + lCodebaseUrl);

            // A code base without a host means no server to call, so the service is created in
            // process instead.
            if (lCodebaseUrl.getHost().length() > 0) {
                // Create service URL. Alleen tot het eerste '/' (from the host root: none).
                final String lServiceUrl = lCodebaseUrl.getProtocol() + "://" + lCodebaseUrl.getHost() + (lCodebaseUrl.getPort() < 0 ? "" : ":" + lCodebaseUrl.getPort()) + lCodebaseUrl.getPath().substring(0, Math.max(0, lCodebaseUrl.getPath().indexOf('/', 1))) + "/" + formClass.getName();
                if (log4j.isInfoEnabled()) {
                    log4j.info("service=" + lServiceUrl);
                }
                iDh2riaThrowableListener.addAdditionalInfo("service=" + lServiceUrl);

                // Create the burlap version of the object.
                BurlapProxyFactory factory = new BurlapProxyFactory();
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Creating Burlap service");
                }
                // Retrieve the service
                lServiceObject = factory.create(interfaceClass, lServiceUrl);
            } else {
                // Degraded application mode...
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Creating direct service");
                }
                // This branch ignores both class arguments and always builds an EntryServiceImpl.
                lServiceObject = new EntryServiceImpl();
            }
        } catch (MalformedURLException e) {
            // The factory may throw MalformedURLException for the built URL; it is rethrown
            // unchecked to the caller.
            throw new RuntimeException(e);
        }

        // Wrap with our exception handler
        Service lService = (Service) Proxy.newProxyInstance(lServiceObject.getClass().getClassLoader(), new Class[]{interfaceClass}, new RemoteExceptionCatcher(lServiceObject));

        // Haal de gebruiker op die gebruik maakt van dit object en stop 'm in de gebruiker dir
        String lUsername = lService.getUsername();
        // getUsername already goes through the wrapping handler, so a failure here is handled
        // there and may leave null as the login identifier.
        iConfigurationProperties.setIdentifier("login", lUsername);
        iDh2riaThrowableListener.addAdditionalInfo("login=" + lUsername);

        // And return this as new Object
        return lService;
    }

    /**
     * Invocation handler around the real service: it delegates each call by reflection and decides
     * per failure whether to show a dialog, return a default value or rethrow.
     */
    class RemoteExceptionCatcher
            implements InvocationHandler {

        Object wrappedObject;

        public RemoteExceptionCatcher(Object obj) {
            wrappedObject = obj;
        }

        // either invoking the method on the wrappedObject is successful, 
        // if not the message we be cought and shown
        public Object invoke(Object proxyObject, Method m, Object[] args)
                throws Throwable {
            try {
                try {
                    // Unwrapping InvocationTargetException lets the checks below and the caller
                    // see the service's own exception; reflection errors such as
                    // IllegalAccessException reach the same handling unwrapped.
                    return m.invoke(wrappedObject, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            } catch (Throwable e) {
                // always log
                // for developing purposes
                log4j.error(ExceptionUtil.describe(e));

                // If the screen is disabled, stop showing more crap...
                //
                // This takes in account the Hessian/Burlap call also...
                if (iScreenIsDisabled) {
                    // Return nothing
                    return nothing(m);
                }

                // calls from the keep-alive threads are ignored silently
                if (Thread.currentThread().getName().startsWith("DH2RIAKA-")) {
                    // Do nothing.. just return nothing ;-)
                    return nothing(m);
                }

                // Zoeken naar een ConnectException (Bedenk, een ConnectException bestaat ook in CXF)
                Throwable lThrowable = null;
                // A ConnectException anywhere in the cause chain counts as a connection error;
                // only when none is found is a BurlapProtocolException looked for.
                lThrowable = ExceptionUtil.findThrowableInChain(e, ConnectException.class);

                if (lThrowable == null) {
                    // Zoeken naar Hessian/Burlap exception
                    lThrowable = ExceptionUtil.findThrowableInChain(e, BurlapProtocolException.class);
                }

                // Connect error
                if ((lThrowable != null) && (!iDialogIsUp)) {
                    // The flag is set before the blocking dialog so failures on other threads skip
                    // it; on this path it is never reset, so later failures return nothing through
                    // iScreenIsDisabled.
                    iDialogIsUp = true;

                    // show message at top, EDT blocked
                    org.welrito.swing.JOptionPane.showErrorMessageDialog(Bootstrap.this, "Er is een verbindingsfout opgetreden!");

                    // disable component so the user cannot make new calls
                    SwingUtilities.setEnableAll(Bootstrap.this, null, false);
                    // Set after the components are disabled. From here on every failure returns
                    // nothing (null or zero), as handled above.
                    iScreenIsDisabled = true;

                    // The connection failure is not rethrown; the caller gets null or zero
                    // instead.
                    return nothing(m);
                }

                // Other error
                if (!iDialogIsUp) {
                    // The flag is held only while the listener handles the throwable, so failures
                    // during that handling open no second dialog, and the next failure can report
                    // again.
                    iDialogIsUp = true;
                    iDh2riaThrowableListener.throwableThrown(e);
                    iDialogIsUp = false;
                }

                // pass on original exception
                throw e;
            }
        }

        /**
         * What a call answers when its failure is not passed on: null, or zero (false) for a
         * primitive result, which the proxy cannot turn from null.
         */
        Object nothing(Method m) {
            Class lType = m.getReturnType();
            // Example: for int, Array.newInstance gives an int[1] whose element reads as Integer
            // 0, and for boolean it gives false; void is excluded because no void array can exist,
            // and null suits it.
            return (lType.isPrimitive() && (lType != void.class)) ? Array.get(Array.newInstance(lType, 1), 0) : null;
        }

        /**
         * Volatile because invoke runs on the event dispatch thread as well as on keep-alive
         * threads.
         */
        volatile boolean iDialogIsUp = false;

        volatile boolean iScreenIsDisabled = false;

    }

    /**
     * Invocation handler that sleeps on the calling thread before each call and then delegates by
     * reflection, unwrapping InvocationTargetException the same way RemoteExceptionCatcher does.
     */
    class VariableDelay
            implements InvocationHandler {
        Object wrappedObject;

        public VariableDelay(Object obj) {
            wrappedObject = obj;
        }

        Random iRandom = new Random();

        // intentionally NOT going to EDT
        public Object invoke(Object proxyObject, Method m, Object[] args)
                throws Throwable {
            try {
                // random delay between 500 and 4499 ms
                ThreadUtil.sleepForced(iRandom.nextInt(4000) + 500);
                return m.invoke(wrappedObject, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

    }

    /**
     * Progress and status share one display; each setter stores its own part and rebuilds the
     * whole message.
     */
    public void showProgress(int progress) {
        iProgress = progress;
        super.showStatus(constructStatusMessage());
    }

    private int iProgress = 0;

    @Override
    public void showStatus(String msg) {
        iStatus = msg;
        super.showStatus(constructStatusMessage());
    }

    private String iStatus = null;

    private String constructStatusMessage() {
        // Progress shows only from 1 to 99: status "loading" with progress 40 gives "loading
        // (40%)", while 0 or 100 gives just "loading".
        if ((iProgress < 1) || (iProgress > 99))
            return iStatus;
        else
            return iStatus + " (" + iProgress + "%)";
    }

    //------------------------------------------------------------------------

    /**
     * Open a given document.
     */
    public void openDocument(URL url) {
        // The "_blank" target opens the URL in a new browser window, leaving the applet page in
        // place.
        getAppletContext().showDocument(url, "_blank");
    }
    //------------------------------------------------------------------------

    /*
    * Navigate to a given document.
    */
    public void gotoDocument(URL url) {
        // Without a target the browser replaces the page holding the applet.
        getAppletContext().showDocument(url);
    }
    //------------------------------------------------------------------------

    /*
    * Handle image loading
    */
    public Image getImage(URL url) {
        return getAppletContext().getImage(url);
    }
    //------------------------------------------------------------------------

    /*
    * Base URL of the applet code
    */
    public URL getBaseUrl() {
        return getCodeBase();
    }

    //------------------------------------------------------------------------

    // Configuration properties
    public ConfigurationProperties getConfigurationProperties() {
        // Stays null until start has run.
        return iConfigurationProperties;
    }

    private ConfigurationProperties iConfigurationProperties = null;

    /**
     * Sends the message by POST to /error under the same root as the service URL; it returns true
     * on a 2xx response or when the code base has no host and nothing is sent, and false on any
     * other code or on an I/O failure.
     */
    public boolean error(String message) {
        HttpURLConnection lHttpURLConnection = null;
        OutputStream lOutputStream = null;
        try {
            URL lCodebaseUrl = this.getCodeBase();
            if (log4j.isInfoEnabled()) {
                log4j.info("CodebaseUrl=" + lCodebaseUrl);
            }

            if (lCodebaseUrl.getHost().length() > 0) {
                // Create error URL. Alleen tot aan 1e '/' (from the host root: none)
                final URL lErrorUrl = new URL(lCodebaseUrl.getProtocol() + "://" + lCodebaseUrl.getHost() + (lCodebaseUrl.getPort() < 0 ? "" : ":" + lCodebaseUrl.getPort()) + lCodebaseUrl.getPath().substring(0, Math.max(0, lCodebaseUrl.getPath().indexOf('/', 1))) + "/error");
                if (log4j.isInfoEnabled()) {
                    log4j.info("ErrorURL = " + lErrorUrl);
                }

                // Hitten
                lHttpURLConnection = (HttpURLConnection) lErrorUrl.openConnection();
                lHttpURLConnection.setRequestMethod("POST");
                lHttpURLConnection.setRequestProperty("Content-Type", "text/text");
                // The length and the body both come from getBytes with the default charset, so
                // they match.
                lHttpURLConnection.setRequestProperty("Content-Length", "" + message.getBytes().length);
                lHttpURLConnection.setDoOutput(true);
                lHttpURLConnection.setUseCaches(false);
                lHttpURLConnection.setDefaultUseCaches(false);
                if (log4j.isInfoEnabled()) {
                    log4j.info("Sending...");
                }
                lOutputStream = lHttpURLConnection.getOutputStream();
                lOutputStream.write(message.getBytes());
                lOutputStream.flush();
                // getOutputStream has already opened the connection, so this connect has no
                // further effect; getResponseCode completes the request and reads the status.
                lHttpURLConnection.connect();
                int lCode = lHttpURLConnection.getResponseCode();
                if (log4j.isInfoEnabled()) {
                    log4j.info("lCode = " + lCode);
                }

                // Resultaat
                if ((lCode >= 200) && (lCode < 300)) {
                    return true;
                } else {
                    return false;
                }
            } else {

                return true;
            }
        } catch (MalformedURLException e) {
            System.out.println(ExceptionUtil.describe(e));
            log4j.error(ExceptionUtil.describe(e));
            return false;
        } catch (IOException e) {
            System.out.println(ExceptionUtil.describe(e));
            log4j.error(ExceptionUtil.describe(e));
            return false;
        } finally {
            // Runs on every outcome, including the early returns, so the stream is closed and the
            // connection dropped each time.
            IOUtil.close(lOutputStream);
            if (lHttpURLConnection != null) {
                lHttpURLConnection.disconnect();
            }
        }
    }

    //------------------------------------------------------------------------

}
