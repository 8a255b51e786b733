package nl.zenvaro.dh.service;

/**
 * What a form asks of the program that shows it.
 */
public interface FormContext {
    /**
     * Shows a status text.
     */
    public void showStatus(String msg);

    /**
     * @return the service of the form, of the given interface
     */
    public Service createService(Class formClass, Class interfaceClass);
}
