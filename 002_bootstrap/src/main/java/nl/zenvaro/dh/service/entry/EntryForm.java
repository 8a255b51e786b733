/*
 * Shows one day of the signed-in user's hours in a table and saves them back through the hours
 * service. initData needs the form context to be set: it picks the first template, fills in
 * today's date and calls loadDay. Every action that changes hours, the template or the week ends
 * with loadDay, so the table, week status and totals always come from the service. Rows are the
 * day's booked hours followed by the template projects with no hours that day. Buttons and the day
 * field act through guarded.
 */
package nl.zenvaro.dh.service.entry;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import nl.zenvaro.dh.service.Form;
import nl.zenvaro.util.CalendarUtil;

/**
 * The hours entry screen: a day's hours per project of the user's template, with the day's and
 * the week's totals.
 */
public class EntryForm extends Form {

    private static final long serialVersionUID = 1L;

    /**
     * The day being shown, as text. Each action reads it again through getDay.
     */
    final JTextField iDayField = new JTextField(10);

    /**
     * Shows the week status 0, 1 or 2 as text.
     */
    final JLabel iWeekStatus = new JLabel();

    /**
     * The table has no row sorter, so a selected view row is also an index into this model's rows.
     */
    final HoursTableModel iHours = new HoursTableModel();

    final JTable iTable = new JTable(iHours);

    final JLabel iDayTotal = new JLabel();

    final JTextArea iWeekTotals = new JTextArea(12, 30);

    JButton iSaveButton;

    /**
     * Name of the first template, set by initData. All template changes go to it.
     */
    private String iTemplateName = null;

    /**
     * Project names by number, fetched once per project and kept for the life of the form.
     */
    private final Map<Long, String> iProjectNames = new HashMap<Long, String>();

    public EntryForm() {
        super(EntryService.class);
    }

    EntryService getEntryService() {
        return (EntryService) getService();
    }

    @Override
    public void initGui() {
        setLayout(new BorderLayout());

        JPanel lDayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        lDayPanel.add(new JLabel("Dag (jjjj-mm-dd):"));
        lDayPanel.add(iDayField);
        lDayPanel.add(button("<", e -> moveDay(-1)));
        lDayPanel.add(button(">", e -> moveDay(1)));
        lDayPanel.add(button("Laden", e -> loadDay()));
        lDayPanel.add(iWeekStatus);
        iDayField.addActionListener(guarded(e -> loadDay()));
        add(lDayPanel, BorderLayout.NORTH);

        add(new JScrollPane(iTable), BorderLayout.CENTER);

        JPanel lTotalsPanel = new JPanel(new BorderLayout());
        lTotalsPanel.add(iDayTotal, BorderLayout.NORTH);
        iWeekTotals.setEditable(false);
        lTotalsPanel.add(new JScrollPane(iWeekTotals), BorderLayout.CENTER);
        add(lTotalsPanel, BorderLayout.EAST);

        JPanel lButtonPanel = new JPanel(new GridLayout(1, 0));
        iSaveButton = button("Opslaan", e -> saveDay());
        lButtonPanel.add(iSaveButton);
        lButtonPanel.add(button("Project toevoegen", e -> chooseProject()));
        lButtonPanel.add(button("Project verwijderen", e -> removeProject()));
        lButtonPanel.add(button("Week afsluiten", e -> finishWeek()));
        lButtonPanel.add(button("Wachtwoord wijzigen", e -> changePassword()));
        add(lButtonPanel, BorderLayout.SOUTH);
    }

    private JButton button(String text, ActionListener listener) {
        JButton lButton = new JButton(text);
        lButton.addActionListener(guarded(listener));
        return lButton;
    }

    /**
     * After a connection failure the screen is disabled and the service answers nothing: what
     * then fails in the action is dropped, the failure has been shown.
     */
    private ActionListener guarded(ActionListener listener) {
        return e -> {
            try {
                listener.actionPerformed(e);
            } catch (RuntimeException ex) {
                // While the form is still enabled, the failure is passed on unchanged.
                if (isEnabled()) {
                    throw ex;
                }
            }
        };
    }

    @Override
    public void initData() {
        // Only the first template is used by this form.
        iTemplateName = getEntryService().getTemplateNames()[0];
        // Starts on today's date in the client's default time zone.
        iDayField.setText(CalendarUtil.quickFormatCalendar(Calendar.getInstance()));
        loadDay();
    }

    /**
     * @return the day in the day field, or null (with a message) when it is not a date
     */
    String getDay() {
        try {
            // Parsing and formatting again normalizes the text, after surrounding spaces are
            // trimmed. Text that is not a date raises IllegalArgumentException.
            return CalendarUtil.quickFormatCalendar(CalendarUtil.quickParseGregorianCalendar(iDayField.getText().trim()));
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, "Geen datum (jjjj-mm-dd): " + iDayField.getText());
            return null;
        }
    }

    void moveDay(int days) {
        String lDay = getDay();
        if (lDay != null) {
            Calendar lCalendar = CalendarUtil.quickParseGregorianCalendar(lDay);
            // Calendar.add carries over into the month and year: one day back from 2024-03-01
            // gives 2024-02-29.
            lCalendar.add(Calendar.DAY_OF_MONTH, days);
            iDayField.setText(CalendarUtil.quickFormatCalendar(lCalendar));
            loadDay();
        }
    }

    private String getProjectName(long projectNr) {
        String lName = iProjectNames.get(projectNr);
        if (lName == null) {
            // A name missing from the cache is asked of the service once and then kept.
            lName = getEntryService().getProjectName(projectNr);
            iProjectNames.put(projectNr, lName);
        }
        return lName;
    }

    /**
     * Shows the day's hours on the projects of the template, and the totals.
     */
    void loadDay() {
        String lDay = getDay();
        if (lDay == null) {
            return;
        }
        getFormContext().showStatus("Laden " + lDay);
        EntryService lService = getEntryService();

        long lStatus = lService.getTimecartStatus(lDay);
        // Status 0 means no hours in the week yet, 1 means an open week and 2 means a closed week.
        iWeekStatus.setText(lStatus == 0 ? "Week: nog geen uren" : (lStatus == 1 ? "Week: open" : "Week: afgesloten"));

        List<HoursRow> lRows = new ArrayList<HoursRow>();
        List<Long> lBooked = new ArrayList<Long>();
        // Booked hours come first, in the order the service returns them, each with its own
        // registration number.
        for (Hour lHour : lService.getHours(lDay)) {
            lRows.add(new HoursRow(lHour.nr, lHour.projectnr, getProjectName(lHour.projectnr), lHour.amount, lHour.description));
            lBooked.add(lHour.projectnr);
        }
        for (Long lProjectNr : lService.getTemplateProjectNrs(iTemplateName)) {
            // A template project already booked that day is not listed twice, and a booked project
            // outside the template still gets its row from the loop above. For example, hours on
            // 11 with a template of 11 and 12 give a row for 11 with its hours and an empty row
            // for 12.
            if (!lBooked.contains(lProjectNr)) {
                lRows.add(new HoursRow(0, lProjectNr, getProjectName(lProjectNr), 0, ""));
            }
        }
        iHours.setRows(lRows);

        iDayTotal.setText("Totaal " + lDay + ": " + String.format("%.2f", lService.getDayTotal(lDay)));
        StringBuilder lTotals = new StringBuilder("Deze week per dag:\n");
        for (Map.Entry<String, Double> lEntry : lService.getDayTotals(lDay).entrySet()) {
            lTotals.append(String.format("  %s  %6.2f%n", lEntry.getKey(), lEntry.getValue()));
        }
        lTotals.append("Deze week per project:\n");
        // Project totals are keyed by Integer. The unboxed key widens to the long that
        // getProjectName takes, so it shares the same cache.
        for (Map.Entry<Integer, Double> lEntry : lService.getProjectTotals(lDay).entrySet()) {
            lTotals.append(String.format("  %6.2f  %s%n", lEntry.getValue(), getProjectName(lEntry.getKey())));
        }
        iWeekTotals.setText(lTotals.toString());
        getFormContext().showStatus(lDay + " geladen");
    }

    /**
     * Sends the rows with hours as the day's hours, then reloads the day.
     */
    void saveDay() {
        String lDay = getDay();
        if (lDay == null) {
            return;
        }
        // A cell still being edited keeps its value in the editor. Stopping the edit writes that
        // value into the model before the rows are read.
        if (iTable.isEditing()) {
            iTable.getCellEditor().stopCellEditing();
        }
        List<Hour> lHours = new ArrayList<Hour>();
        for (HoursRow lRow : iHours.iRows) {
            // Rows with 0 hours are not sent, whether they are template rows or booked hours set
            // to 0.
            if (lRow.amount != 0) {
                lHours.add(new Hour(lRow.nr, lRow.projectnr, lRow.amount, lRow.description));
            }
        }
        getEntryService().setHours(lDay, lHours.toArray(new Hour[0]));
        // Reloading shows what the service kept, including the numbers of newly added hours.
        loadDay();
        getFormContext().showStatus(lDay + " opgeslagen");
    }

    /**
     * Walks the project tree one level at a time; the chosen project is added to the template.
     */
    void chooseProject() {
        Project lParent = null;
        while (true) {
            // A null parent asks for the top level, and each pass goes one level deeper.
            Project[] lChildren = getEntryService().getProjectChilderen(lParent);
            if (lChildren.length == 0) {
                JOptionPane.showMessageDialog(this, "Geen projecten onder " + lParent);
                return;
            }
            JList<Project> lList = new JList<Project>(lChildren);
            lList.setSelectedIndex(0);
            // Option indexes follow the array: 0 adds the selection, 1 opens it as the next parent
            // and 2 cancels. Closing the dialog gives a negative value.
            int lChoice = JOptionPane.showOptionDialog(this, new JScrollPane(lList), lParent == null ? "Project kiezen" : lParent.name,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[]{"Toevoegen", "Openen", "Annuleren"}, "Openen");
            Project lSelected = lList.getSelectedValue();
            // Cancel, a closed dialog or no selection ends the walk with nothing changed.
            if ((lSelected == null) || (lChoice < 0) || (lChoice > 1)) {
                return;
            }
            if (lChoice == 0) {
                addProject(lSelected);
                return;
            }
            lParent = lSelected;
        }
    }

    /**
     * Adds the project to the template when it can be booked on the day.
     */
    void addProject(Project project) {
        String lDay = getDay();
        if (lDay == null) {
            return;
        }
        // Bookability is checked for the day currently in the day field.
        if (!getEntryService().isBookable(project.nr, lDay)) {
            JOptionPane.showMessageDialog(this, "Op " + project.name + " kan op " + lDay + " niet geboekt worden.");
            return;
        }
        getEntryService().addProjectToTemplate(iTemplateName, project.nr);
        loadDay();
    }

    void removeProject() {
        int lRow = iTable.getSelectedRow();
        if (lRow < 0) {
            JOptionPane.showMessageDialog(this, "Kies eerst een project in de tabel.");
            return;
        }
        // If the project still has hours that day, it stays in the table after reloading, because
        // booked rows come from the hours rather than from the template.
        getEntryService().removeProjectFromTemplate(iTemplateName, iHours.iRows.get(lRow).projectnr);
        loadDay();
    }

    /**
     * Closes the day's open week; its hours can no longer be changed.
     */
    void finishWeek() {
        String lDay = getDay();
        if ((lDay != null) && (JOptionPane.showConfirmDialog(this, "De week van " + lDay + " afsluiten?", "Week afsluiten",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)) {
            // Sends status 2 with 1 as the other value; after reloading, the week shows as closed.
            getEntryService().setTimecartStatus(lDay, 2, 1);
            loadDay();
        }
    }

    void changePassword() {
        JPasswordField lOld = new JPasswordField(15);
        JPasswordField lNew = new JPasswordField(15);
        JPanel lPanel = new JPanel(new GridLayout(2, 2));
        lPanel.add(new JLabel("Oud wachtwoord:"));
        lPanel.add(lOld);
        lPanel.add(new JLabel("Nieuw wachtwoord:"));
        lPanel.add(lNew);
        if (JOptionPane.showConfirmDialog(this, lPanel, "Wachtwoord wijzigen", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // False means the old password did not match.
            boolean lChanged = getEntryService().changePassword(new String(lOld.getPassword()), new String(lNew.getPassword()));
            JOptionPane.showMessageDialog(this, lChanged ? "Het wachtwoord is gewijzigd." : "Het wachtwoord is niet gewijzigd: het oude wachtwoord klopt niet.");
        }
    }

    /**
     * A row of the table: a booked hour (nr != 0) or a project of the template without hours.
     */
    static class HoursRow {
        /**
         * Registration number of a booked hour, or 0 for a template row. saveDay sends 0, and the
         * service adds such an hour as new.
         */
        long nr;
        long projectnr;
        String name;
        double amount;
        String description;

        HoursRow(long nr, long projectnr, String name, double amount, String description) {
            this.nr = nr;
            this.projectnr = projectnr;
            this.name = name;
            this.amount = amount;
            this.description = description;
        }
    }

    static class HoursTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        /**
         * Replaced as a whole by setRows; the given list is used as is, not copied.
         */
        List<HoursRow> iRows = new ArrayList<HoursRow>();

        void setRows(List<HoursRow> rows) {
            iRows = rows;
            fireTableDataChanged();
        }

        public int getRowCount() {
            return iRows.size();
        }

        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return new String[]{"Project", "Uren", "Omschrijving"}[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Reporting Double for the hours column makes JTable use its number renderer and
            // editor.
            return column == 1 ? Double.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the project name column is read-only.
            return column > 0;
        }

        public Object getValueAt(int row, int column) {
            HoursRow lRow = iRows.get(row);
            return column == 0 ? lRow.name : (column == 1 ? lRow.amount : lRow.description);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            HoursRow lRow = iRows.get(row);
            if (column == 1) {
                // A null value is stored as 0 hours, which saveDay then leaves out.
                lRow.amount = (value == null) ? 0 : ((Double) value).doubleValue();
            } else {
                lRow.description = (String) value;
            }
            fireTableCellUpdated(row, column);
        }
    }
}
