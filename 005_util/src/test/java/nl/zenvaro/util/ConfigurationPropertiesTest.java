/*
 * Checks that settings read from utilTest.properties on the classpath yield to manual properties,
 * that ${identifier} placeholders are replaced, and that a missing setting or missing file gives
 * null.
 */
package nl.zenvaro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigurationPropertiesTest
{
   @Test
   public void manualValuesWinAndIdentifiersAreReplaced()
   {
      ConfigurationProperties lConfiguration = new ConfigurationProperties("utilTest");
      assertEquals("from file", lConfiguration.get2(this, "overridden"));
      // This package's Properties is a java.util.Properties, so it can be passed to
      // setManualProperties.
      Properties lManual = new Properties();
      lManual.setProperty("overridden", "manual");
      lConfiguration.setManualProperties(lManual);
      assertEquals("manual", lConfiguration.get2(this, "overridden"));

      lConfiguration.setIdentifier("login", "jan");
      lConfiguration.setIdentifier("host", "example");
      assertEquals("hello jan at example", lConfiguration.get2(this, "greeting"));
      assertNull(lConfiguration.get2(this, "missing"));
   }

   @Test
   public void aMissingFileGivesNoValues()
   {
      // With no such resource the constructor reads nothing and does not throw.
      assertNull(new ConfigurationProperties("noSuchConfiguration").get2(this, "overridden"));
   }
}
