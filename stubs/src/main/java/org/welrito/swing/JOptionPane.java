// Stand-in for the Swing helper library's JOptionPane: a modal error message.
package org.welrito.swing;

import java.awt.Component;

public class JOptionPane
{
   public static void showErrorMessageDialog(Component parent, String message)
   {
      javax.swing.JOptionPane.showMessageDialog(parent, message, "Fout", javax.swing.JOptionPane.ERROR_MESSAGE);
   }
}
