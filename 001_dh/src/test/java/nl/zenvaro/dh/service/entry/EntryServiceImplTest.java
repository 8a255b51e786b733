/*
 * Exercises the hours service directly, without HTTP, against test data that is reloaded before
 * every test. Because of that reload, each test may change hours, templates, week status or the
 * password freely. The cases pin down template order, which branches of the project tree appear,
 * when a project can be booked, how a day's hours are replaced, how weeks open and close, and how
 * the week's totals are computed.
 */
package nl.zenvaro.dh.service.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import nl.zenvaro.dh.TestDatabase;

import org.junit.Before;
import org.junit.Test;

/**
 * The hours service in-process, as the client's degraded mode uses it: the user is "testuser".
 */
public class EntryServiceImplTest
{
   EntryServiceImpl iService = new EntryServiceImpl();

   @Before
   public void loadTestData() throws Exception
   {
      TestDatabase.load();
   }

   @Test
   public void userAndActivity()
   {
      assertEquals("pong", iService.ping());
      assertEquals("testuser", iService.getUsername());
      assertTrue(iService.checkUserActive());
   }

   @Test
   public void templateAddAndRemove()
   {
      assertArrayEquals(new String[]{"default"}, iService.getTemplateNames());
      assertArrayEquals(new Long[]{11L, 12L}, iService.getTemplateProjectNrs("default"));
      iService.addProjectToTemplate("default", 20);
      // A project added to the template goes to the front, so 20 comes before 11 and 12.
      assertArrayEquals(new Long[]{20L, 11L, 12L}, iService.getTemplateProjectNrs("default"));
      iService.removeProjectFromTemplate("default", 11);
      assertArrayEquals(new Long[]{20L, 12L}, iService.getTemplateProjectNrs("default"));
   }

   @Test
   public void projectTreeShowsOnlyBranchesWithTheUsersResources()
   {
      // A null parent asks for the top level of the tree.
      Project[] lTop = iService.getProjectChilderen(null);
      assertEquals("[Klant A (10)]", Arrays.toString(lTop));
      // the archived project is left out
      assertEquals("[Project X (11), Project Y (12)]", Arrays.toString(iService.getProjectChilderen(lTop[0])));
      assertEquals("Klant A/Project X", iService.getProjectName(11));
   }

   @Test
   public void bookableNeedsAnAllocableNodeAndACurrentResource()
   {
      assertTrue(iService.isBookable(11, "2024-03-05"));
      assertFalse("resource ended", iService.isBookable(12, "2024-03-05"));
      // Project 12 can be booked on 2020-12-31 but not on 2024-03-05, so the user's resource on it
      // ends somewhere between those dates.
      assertTrue(iService.isBookable(12, "2020-12-31"));
      assertFalse("node type cannot be booked", iService.isBookable(10, "2024-03-05"));
      assertFalse("no resource", iService.isBookable(20, "2024-03-05"));
   }

   @Test
   public void hoursOfADay()
   {
      Hour[] lHours = iService.getHours("2024-03-05");
      assertEquals(1, lHours.length);
      assertEquals(1, lHours[0].nr);
      assertEquals(11, lHours[0].projectnr);
      assertEquals(2.5, lHours[0].amount, 0.001);
      assertEquals("bouwen", lHours[0].description);

      // Hour 1 keeps its number and is updated to 3 hours, and the hour with number 0 is added on
      // project 12. The day total becomes 3 + 1.25 = 4.25.
      iService.setHours("2024-03-05", new Hour[]{new Hour(1, 11, 3, "herzien"), new Hour(0, 12, 1.25, null)});
      lHours = iService.getHours("2024-03-05");
      assertEquals(2, lHours.length);
      assertEquals(4.25, iService.getDayTotal("2024-03-05"), 0.001);
      // A null description comes back as an empty string. The order of the two hours is not fixed,
      // so the right hour is picked by its project.
      assertEquals("", lHours[0].projectnr == 12 ? lHours[0].description : lHours[1].description);
   }

   @Test
   public void setHoursRefusesAnotherUsersRegistration()
   {
      // An anonymous subclass that reports another user name acts as olduser on the same database.
      EntryServiceImpl lOldUser = new EntryServiceImpl()
      {
         public String getUsername()
         {
            return "olduser";
         }
      };
      lOldUser.setHours("2024-03-05", new Hour[]{new Hour(0, 11, 1, "van olduser")});
      long lNr = lOldUser.getHours("2024-03-05")[0].nr;
      try
      {
         // testuser sends olduser's registration number as if it were its own.
         iService.setHours("2024-03-05", new Hour[]{new Hour(lNr, 11, 3, "overgenomen")});
         fail("olduser's registration number is refused");
      }
      catch (RuntimeException e)
      {
         // the insert fails on the number that stays olduser's
      }
      // The refused call changed nothing: olduser's hour and testuser's 2.5 hours on that day are
      // both intact.
      assertEquals("van olduser", lOldUser.getHours("2024-03-05")[0].description);
      assertEquals("testuser's day is kept", 2.5, iService.getDayTotal("2024-03-05"), 0.001);
   }

   @Test
   public void setHoursMakesTheWeeksTimecart()
   {
      // Before any hours exist, the week of 2024-04-03 has status 0.
      assertEquals(0, iService.getTimecartStatus("2024-04-03"));
      iService.setHours("2024-04-03", new Hour[]{new Hour(0, 11, 8, "nieuwe week")});
      // Saving on Wednesday 2024-04-03 opens the whole week, Monday 2024-04-01 through Sunday
      // 2024-04-07, with status 1. Monday 2024-04-08 already belongs to the next week.
      assertEquals(1, iService.getTimecartStatus("2024-04-01"));
      assertEquals(1, iService.getTimecartStatus("2024-04-07"));
      assertEquals(0, iService.getTimecartStatus("2024-04-08"));
      assertEquals(8, iService.getDayTotal("2024-04-03"), 0.001);
   }

   @Test
   public void closedWeekIsRefused()
   {
      // The week of 2024-03-12 is closed in the test data, so hours sent for it are ignored.
      assertEquals(2, iService.getTimecartStatus("2024-03-12"));
      iService.setHours("2024-03-12", new Hour[]{new Hour(0, 11, 4, "dicht")});
      assertEquals(0, iService.getHours("2024-03-12").length);
      iService.setTimecartStatus("2024-03-12", 1, 2);
      assertEquals("the client cannot reopen it", 2, iService.getTimecartStatus("2024-03-12"));

      // Closing from 2024-03-06 with 2 and 1 sets the status seen from Monday 2024-03-04 to 2.
      // After that, an empty list sent for 2024-03-05 leaves its one hour in place.
      iService.setTimecartStatus("2024-03-06", 2, 1);
      assertEquals(2, iService.getTimecartStatus("2024-03-04"));
      iService.setHours("2024-03-05", new Hour[0]);
      assertEquals(1, iService.getHours("2024-03-05").length);
   }

   @Test
   public void totalsOfTheWeekRunMondayToSunday()
   {
      // Monday 2024-03-04 and Sunday 2024-03-10 are the first and last days of the week that holds
      // the seeded 2024-03-05.
      iService.setHours("2024-03-04", new Hour[]{new Hour(0, 12, 1, "maandag")});
      iService.setHours("2024-03-10", new Hour[]{new Hour(0, 11, 2, "zondag")});
      assertEquals(2.5, iService.getDayTotal("2024-03-05"), 0.001);

      Map<String, Double> lExpected = new TreeMap<String, Double>();
      lExpected.put("2024-03-04", 1d);
      lExpected.put("2024-03-05", 2.5d);
      lExpected.put("2024-03-10", 2d);
      // Only days with hours appear in the map. Maps are compared by content, so the map class the
      // service uses does not matter.
      assertEquals(lExpected, iService.getDayTotals("2024-03-07"));

      LinkedHashMap<Integer, Double> lProjects = iService.getProjectTotals("2024-03-10");
      // The keys are checked in iteration order, 11 before 12. Project 11 sums to 2.5 + 2 = 4.5,
      // and project 12 has the Monday's single hour.
      assertEquals(Arrays.asList(11, 12), Collections.list(Collections.enumeration(lProjects.keySet())));
      assertEquals(4.5, lProjects.get(11), 0.001);
      assertEquals(1, lProjects.get(12), 0.001);
   }

   @Test
   public void changePasswordChecksTheOldOne()
   {
      assertFalse(iService.changePassword("fout", "nieuw"));
      assertTrue(iService.changePassword("geheim", "nieuw"));
      // After the change succeeds, the old password no longer matches.
      assertFalse(iService.changePassword("geheim", "nogmaals"));
   }
}
