// Stand-in for the Synthetica look and feel, which is not to be had here: like the real one without
// a valid licence, it refuses to be made, and the client keeps the default look and feel.
package de.javasoft.plaf.synthetica;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class SyntheticaOrangeMetallicLookAndFeel extends MetalLookAndFeel
{
   private static final long serialVersionUID = 1L;

   public SyntheticaOrangeMetallicLookAndFeel()
   {
      throw new IllegalStateException("Synthetica: no valid licence");
   }
}
