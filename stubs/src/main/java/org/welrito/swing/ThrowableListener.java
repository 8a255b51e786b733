// Stand-in for the Swing helper library's listener type: told of throwables that nothing caught.
package org.welrito.swing;

public interface ThrowableListener
{
   public void throwableThrown(Throwable throwable);
}
