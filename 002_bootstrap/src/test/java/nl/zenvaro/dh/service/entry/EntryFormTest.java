/*
 * Drives the entry form as the bootstrap opens it over a file: codebase, reloading TestDatabase
 * before each test, then checks both what the form shows and what EntryServiceImpl reads back from
 * the store. Each test changes the form on the Swing event thread through invokeAndWait, so the
 * form has settled before any assertion runs. Dialogs the form raises are collected by
 * ClientTesting and read with awaitMessage.
 */
package nl.zenvaro.dh.service.entry;

import static nl.zenvaro.dh.bootstrap.ClientTesting.awaitMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import nl.zenvaro.dh.TestDatabase;
import nl.zenvaro.dh.bootstrap.Bootstrap;
import nl.zenvaro.dh.bootstrap.ClientTesting;

import org.junit.Before;
import org.junit.Test;

/**
 * The entry form as Bootstrap opens it, over the in-process service (a file: codebase).
 */
public class EntryFormTest
{
   EntryForm iForm;

   /**
    * Reads back what the form stored, so each test can check the store and not only the screen.
    */
   EntryServiceImpl iService = new EntryServiceImpl();

   @Before
   public void openTheForm() throws Exception
   {
      TestDatabase.load();
      Bootstrap lBootstrap = ClientTesting.start("file:/tmp/dh/");
      // waitFor returns quietly after 20 seconds even when the form never appears; the form check
      // is then left to the getComponent call and cast below, which throw instead.
      ClientTesting.waitFor(() -> lBootstrap.getContentPane().getComponentCount() > 0 && lBootstrap.getContentPane().getComponent(0) instanceof EntryForm);
      iForm = (EntryForm) lBootstrap.getContentPane().getComponent(0);
      // Setting the day and loading it on the event thread, and waiting for that, means both tests
      // start with the rows of 2024-03-05 already in the table.
      SwingUtilities.invokeAndWait(() -> {
         iForm.iDayField.setText("2024-03-05");
         iForm.loadDay();
      });
   }

   @Test
   public void aDayShowsTheTemplateWithItsHoursAndSaveStoresThem() throws Exception
   {
      // The template gives two project rows; the second has nothing booked that day, so its hours
      // show as 0.0.
      assertEquals(2, iForm.iHours.getRowCount());
      assertEquals("Klant A/Project X", iForm.iHours.getValueAt(0, 0));
      assertEquals(2.5, iForm.iHours.getValueAt(0, 1));
      assertEquals("bouwen", iForm.iHours.getValueAt(0, 2));
      assertEquals("Klant A/Project Y", iForm.iHours.getValueAt(1, 0));
      assertEquals(0.0, iForm.iHours.getValueAt(1, 1));
      assertTrue(iForm.iWeekTotals.getText().contains("2024-03-05"));

      // After these edits the day holds 3.0 + 1.25 = 4.25 hours, which is the total the store must
      // report after the save.
      SwingUtilities.invokeAndWait(() -> {
         iForm.iHours.setValueAt(3.0, 0, 1);
         iForm.iHours.setValueAt(1.25, 1, 1);
         iForm.iHours.setValueAt("testen", 1, 2);
         iForm.iSaveButton.doClick();
      });
      Hour[] lHours = iService.getHours("2024-03-05");
      assertEquals(2, lHours.length);
      assertEquals(4.25, iService.getDayTotal("2024-03-05"), 0.001);
      assertTrue("the booked row keeps its number", Arrays.stream(lHours).anyMatch(h -> h.nr == 1 && h.projectnr == 11 && h.amount == 3.0));
      assertEquals("Klant A/Project Y", iForm.iHours.getValueAt(1, 0));
      assertEquals("testen", iForm.iHours.getValueAt(1, 2));
   }

   @Test
   public void aProjectThatCannotBeBookedIsNotAdded() throws Exception
   {
      // Project 20 cannot be booked on that day, so the form raises a dialog and leaves the
      // template at projects 11 and 12.
      SwingUtilities.invokeAndWait(() -> iForm.addProject(new Project(20, "Intern", 2)));
      assertEquals("Op Intern kan op 2024-03-05 niet geboekt worden.", awaitMessage("Op Intern"));
      assertArrayEquals(new Long[]{11L, 12L}, iService.getTemplateProjectNrs("default"));
   }
}
