// Stand-in for the Swing helper library's SwingUtilities: the members the client calls.
package org.welrito.swing;

import java.awt.Component;
import java.awt.Container;

public class SwingUtilities
{
   /**
    * The library's global Swing settings; the plain Swing defaults serve here.
    */
   public static void setup()
   {
   }

   public static void invokeLater(Runnable runnable)
   {
      javax.swing.SwingUtilities.invokeLater(runnable);
   }

   /**
    * Enables or disables the component and everything in it, except the given one and what is in it.
    */
   public static void setEnableAll(Component component, Component except, boolean enabled)
   {
      if (component == except)
      {
         return;
      }
      component.setEnabled(enabled);
      if (component instanceof Container)
      {
         for (Component lChild : ((Container) component).getComponents())
         {
            setEnableAll(lChild, except, enabled);
         }
      }
   }
}
