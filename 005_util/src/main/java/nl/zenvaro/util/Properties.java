/*
 * java.util.Properties under this package, adding only a serial version.
 */
package nl.zenvaro.util;

/**
 * Settings, as java.util.Properties.
 */
public class Properties extends java.util.Properties
{
   private static final long serialVersionUID = 1L;
}
