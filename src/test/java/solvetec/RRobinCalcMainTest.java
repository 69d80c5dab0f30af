/*
 * Tests the round-robin calculator window end to end, one fresh frame per test, by driving its
 * Swing controls and reading back the output text, the table and the racers-needed field. open()
 * flattens the component tree into a list, and the helpers find fields, buttons, the table and the
 * text area in it by type order or by label. Every Swing read or action goes through onEdt, which
 * blocks until the work has run on the event thread and hands back its result. Searches finish
 * apart from the test thread, so calculate() and the Stop paths wait in waitIdle until Calculate
 * is enabled again and Stop is disabled. close() first ends any search still running, then
 * disposes the frame.
 */
package solvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the real window under a display (Xvfb in CI), as a user would: fields are typed and
 * left, buttons are clicked, and the Output tab, the table and the racers field are read.
 */
public class RRobinCalcMainTest {
    private RRobinCalcMain frame;
    /**
     * Filled once in open() and never refreshed, so a component added to the window later is
     * invisible to every lookup helper.
     */
    private final List<Component> components = new ArrayList<Component>();

    @Before
    public void open() throws Exception {
        frame = onEdt(RRobinCalcMain::new);
        collect(frame.getContentPane());
    }

    @After
    public void close() throws Exception {
        // waitIdle treats an enabled Stop button as a search in progress, so this stops it and
        // waits for the controls to come back before disposing.
        if (button("Stop").isEnabled()) {
            click("Stop");
            waitIdle();
        }
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    @Test
    public void normalCalculationsFindIdealLineup() throws Exception {
        calculate();
        // Each of 1 to 12 arises exactly once as a difference, mod 13, between two of the lanes 0,
        // 1, 3 and 9.
        assertTrue(lines(output()).containsAll(Arrays.asList("Number of racers: 13", "0, 1, 3, 9,")));
        assertArrayEquals(new int[][] {{0, 1, 3, 9}}, table());
        assertEquals("13", racersNeeded().getText());
        // This contrasts with nonconsecutiveRaisesRacerCount, where the 15-racer result comes with
        // a yellow field.
        assertNotEquals(Color.YELLOW, racersNeeded().getBackground());
    }

    @Test
    public void nonconsecutiveRaisesRacerCount() throws Exception {
        click("Nonconsecutive Lineup");
        calculate();
        assertTrue(lines(output()).containsAll(Arrays.asList("Number of racers: 15", "0, 2, 5, 9,")));
        assertEquals("15", racersNeeded().getText());
        assertEquals(Color.YELLOW, racersNeeded().getBackground());
    }

    @Test
    public void shortCutFixesLaneOne() throws Exception {
        // The flag is set from whatever thread fires the model event and read later on the test
        // thread, hence AtomicBoolean.
        AtomicBoolean offEventThread = new AtomicBoolean();
        // The listener is registered before any input, so it sees every model change from both
        // searches below.
        first(JTable.class, 0).getModel().addTableModelListener(e -> {
            if (!SwingUtilities.isEventDispatchThread()) {
                offEventThread.set(true);
            }
        });
        // The ideal counts in these tests fit lanes × (lanes − 1) × races per lane + 1: 4 lanes
        // give 13, 5 lanes give 21, and 4 lanes at 2 races give 25.
        type(0, "5");
        click("Use B1 Short Cut");
        calculate();
        assertTrue(lines(output()).containsAll(Arrays.asList("Number of racers: 21", "0, 1, 4, 14, 16,")));

        // The expected result matches nonconsecutiveRaisesRacerCount, so nothing from the earlier
        // short-cut run may carry into this search.
        type(0, "4");
        click("Nonconsecutive Lineup");
        calculate();
        assertTrue(lines(output()).containsAll(Arrays.asList("Number of racers: 15", "0, 2, 5, 9,")));
        assertFalse("table event fired off the event thread", offEventThread.get());
    }

    @Test
    public void entireLineupListsEveryHeat() throws Exception {
        // Three lanes at two races per lane make the ideal 3 × 2 × 2 + 1 = 13, which
        // assertEntireLineup then uses as the heat count.
        type(1, "2");
        type(0, "3");
        click("Entire Lineup Normal Calc");
        calculate();
        assertEquals(1, tabs().getSelectedIndex());
        List<String> lines = assertEntireLineup(13, 2);
        // Heat 12 of 13 reading 12, 1, 6 means stage two starts 0, 2, 7: (12+0)%13=12,
        // (12+2)%13=1, (12+7)%13=6.
        assertEquals("12, 1, 6,", lines.get(lines.size() - 1));

        click("Entire Lineup Short Cut");
        calculate();
        // The short-cut run does not pin the racer count, so the expected heats are taken from the
        // racers field.
        assertEquals(1, table()[0][1]);
        assertEntireLineup(Integer.parseInt(racersNeeded().getText()), 2);
    }

    @Test
    public void findAllListsEveryLineup() throws Exception {
        click("Find All Possible");
        calculate();
        List<String> lines = lines(output());
        // The counter runs from 0 to 95, so exactly 96 lineups are listed for 13 racers.
        assertTrue(lines.contains("13: 0"));
        assertTrue(lines.contains("13: 95"));
        assertFalse(lines.contains("13: 96"));
        assertEquals(1, tabs().getSelectedIndex());
        assertEquals("13", racersNeeded().getText());
        assertNotEquals(Color.YELLOW, racersNeeded().getBackground());
    }

    @Test
    public void findAllFilteredDropsRotations() throws Exception {
        click("Find All Possible Filtered");
        calculate();
        List<String> lineups = new ArrayList<String>();
        for (String line : lines(output())) {
            // Only lineup rows begin with "0,"; the counter and header lines are skipped.
            if (line.startsWith("0,")) {
                lineups.add(line);
            }
        }
        assertEquals(Arrays.asList("0, 1, 3, 9,", "0, 1, 4, 6,", "0, 1, 5, 11,", "0, 1, 8, 10,"), lineups);
    }

    @Test
    public void additionalRacersStartAboveIdeal() throws Exception {
        // Field 3 holds the additional racers, so the search starts at 13 + 3 = 16.
        type(3, "3");
        calculate();
        assertTrue(lines(output()).containsAll(Arrays.asList("Number of racers: 16", "0, 1, 3, 7,")));
        assertNotEquals(Color.YELLOW, racersNeeded().getBackground());
    }

    @Test
    public void fieldsUpdateIdealCountAndRevertInvalidEntries() throws Exception {
        type(0, "5");
        assertEquals("21", field(2).getText());
        type(0, "4");
        type(1, "2");
        assertEquals("25", field(2).getText());
        type(1, "1");

        // Each pair is a field and a rejected entry: lanes "1" and "four", races per lane "0",
        // additional racers "-1". On focus loss each field reverts to its previous text.
        int[] fields = {0, 0, 1, 3};
        String[] invalid = {"1", "four", "0", "-1"};
        for (int i = 0; i < fields.length; i++) {
            String before = field(fields[i]).getText();
            type(fields[i], invalid[i]);
            assertEquals(before, field(fields[i]).getText());
        }
        assertEquals("13", field(2).getText());

        // Two lanes must force Normal Calculations and disable both short-cut options, even though
        // the short cut was picked just before.
        click("Use B1 Short Cut");
        type(0, "2");
        assertTrue(button("Normal Calculations").isSelected());
        assertFalse(button("Use B1 Short Cut").isEnabled());
        assertFalse(button("Entire Lineup Short Cut").isEnabled());
        calculate();
        // Two lanes give 2 × 1 + 1 = 3 racers.
        assertTrue(lines(output()).containsAll(Arrays.asList("Number of racers: 3", "0, 1,")));
        // The search hands the other controls back on completion, but this one must stay disabled.
        assertFalse(button("Use B1 Short Cut").isEnabled());
    }

    @Test
    public void calculateWithInvalidEntryStartsNoSearch() throws Exception {
        // Both steps run in one event-thread task, so Calculate is clicked with "x" still in the
        // field and no focus-lost event delivered first.
        onEdt(() -> {
            field(1).setText("x");
            button("Calculate").doClick();
            return null;
        });
        assertEquals("1", field(1).getText());
        assertTrue(button("Calculate").isEnabled());
        assertTrue(button("Use B1 Short Cut").isEnabled());
        assertFalse(button("Stop").isEnabled());
        assertEquals("", output());
        assertEquals("", racersNeeded().getText());
    }

    @Test
    public void stopEndsLongSearch() throws Exception {
        // Seven lanes make the ideal 7 × 6 + 1 = 43; the test relies on that search still running
        // after the 500 ms sleep.
        type(0, "7");
        click("Calculate");
        Thread.sleep(500);
        assertFalse(button("Calculate").isEnabled());
        click("Stop");
        // Checked before waitIdle, so the red colour must appear as soon as Stop is clicked, not
        // when the search ends.
        assertEquals(Color.RED, button("Stop").getBackground());
        waitIdle();
        assertTrue(field(0).isEnabled());
        assertTrue(button("Use B1 Short Cut").isEnabled());
        assertFalse(button("Stop").isEnabled());
    }

    @Test
    public void displayOptionsMirrorPicksDuringSearch() throws Exception {
        type(0, "7");
        type(1, "2");
        boolean[][] all = watchSearch("All");
        boolean anyStageTwo = false;
        for (boolean changed : all[1]) {
            anyStageTwo |= changed;
        }
        assertTrue(anyStageTwo);

        // The rows are the two stages and the columns the seven lanes; column 0 never leaves 0
        // under any option.
        boolean[] none = new boolean[7];
        boolean[] stageOne = {false, true, true, true, true, true, true};
        assertArrayEquals(new boolean[][] {stageOne, none}, watchSearch("First Row"));
        boolean[] three = {false, true, true, false, false, false, false};
        assertArrayEquals(new boolean[][] {three, none}, watchSearch("First Three cells"));
        assertArrayEquals(new boolean[][] {none, none}, watchSearch("None"));
    }

    /** Runs a long search with the given display option and marks each cell that ever left 0. */
    private boolean[][] watchSearch(String option) throws Exception {
        click(option);
        click("Calculate");
        boolean[][] changed = new boolean[2][7];
        // Forty samples 20 ms apart watch the table for about 0.8 s.
        for (int sample = 0; sample < 40; sample++) {
            Thread.sleep(20);
            int[][] cells = table();
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    changed[row][col] |= cells[row][col] != 0;
                }
            }
        }
        // Calculate being still disabled shows the search ran through the whole sampling window.
        assertFalse(button("Calculate").isEnabled());
        click("Stop");
        waitIdle();
        return changed;
    }

    /** Checks the banner, one block per stage and (heat + start) mod racers for every lane. */
    private List<String> assertEntireLineup(int racers, int stages) throws Exception {
        List<String> lines = lines(output());
        // The starting lineups follow this header, one line per stage.
        int first = lines.indexOf("Starting Heat Lineups:") + 1;
        assertTrue(lines.contains("** Entire Lineup **"));
        for (int stage = 0; stage < stages; stage++) {
            // split drops the trailing empty string after the last comma, so start holds only lane
            // numbers.
            String[] start = lines.get(first + stage).split(",\\s*");
            // Heat rows begin two lines below each "Stage: n" line.
            int at = lines.indexOf("Stage: " + (stage + 1)) + 2;
            for (int heat = 0; heat < racers; heat++) {
                StringBuilder row = new StringBuilder();
                for (String lane : start) {
                    // For example, start 0, 2, 7 with racers 13 at heat 12 builds "12, 1, 6,".
                    row.append(row.length() == 0 ? "" : " ").append((heat + Integer.parseInt(lane)) % racers).append(",");
                }
                assertEquals(row.toString(), lines.get(at + heat));
            }
        }
        // The output must end exactly at the last heat of the last stage.
        assertEquals(lines.indexOf("Stage: " + stages) + 2 + racers, lines.size());
        return lines;
    }

    /**
     * Depth-first, each container before its children, so the index used by first() follows this
     * order.
     */
    private void collect(Container container) {
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container) {
                collect((Container) component);
            }
        }
    }

    private <T> T first(Class<T> type, int index) {
        for (Component component : components) {
            // index counts down only on matching types, so index n returns the (n+1)th component
            // of that type.
            if (type.isInstance(component) && index-- == 0) {
                return type.cast(component);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Text fields in window order: lanes, races per lane, ideal, additional, racers needed. */
    private JTextField field(int index) {
        return first(JTextField.class, index);
    }

    private JTextField racersNeeded() {
        return field(4);
    }

    private JTabbedPane tabs() {
        return first(JTabbedPane.class, 0);
    }

    private AbstractButton button(String text) {
        for (Component component : components) {
            // The label is trimmed before comparing, and the first match in traversal order wins
            // if two buttons share a label.
            if (component instanceof AbstractButton && ((AbstractButton) component).getText().trim().equals(text)) {
                return (AbstractButton) component;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Types into a field and leaves it, so its focus listener gets FOCUS_LOST. */
    private void type(int index, String text) throws Exception {
        onEdt(() -> {
            JTextField field = field(index);
            field.setText(text);
            // Listeners are called directly rather than by moving real focus, so the field's
            // handler runs inside this same task.
            FocusEvent lost = new FocusEvent(field, FocusEvent.FOCUS_LOST);
            for (FocusListener listener : field.getFocusListeners()) {
                listener.focusLost(lost);
            }
            return null;
        });
    }

    private void click(String text) throws Exception {
        onEdt(() -> {
            button(text).doClick();
            return null;
        });
    }

    private void calculate() throws Exception {
        click("Calculate");
        waitIdle();
    }

    /** Waits until the search thread has given the controls back. */
    private void waitIdle() throws Exception {
        JButton calculate = (JButton) button("Calculate");
        JButton stop = (JButton) button("Stop");
        long end = System.currentTimeMillis() + 30000;
        // Each poll reads button state on the event thread; after 30 s the test fails rather than
        // hanging.
        while (!onEdt(() -> calculate.isEnabled() && !stop.isEnabled())) {
            if (System.currentTimeMillis() > end) {
                fail("search did not end");
            }
            Thread.sleep(20);
        }
        // A short pause after the controls return, before callers read output or the table.
        Thread.sleep(50);
    }

    private String output() throws Exception {
        return onEdt(() -> first(JTextArea.class, 0).getText());
    }

    private int[][] table() throws Exception {
        return onEdt(() -> {
            JTable table = first(JTable.class, 0);
            int[][] cells = new int[table.getRowCount()][table.getColumnCount()];
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    // The cast requires every model cell to be an Integer, or a ClassCastException
                    // is thrown.
                    cells[row][col] = (Integer) table.getModel().getValueAt(row, col);
                }
            }
            return cells;
        });
    }

    /** Output lines with runs of spaces collapsed, as the lineups are compared. */
    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<String>();
        // A limit of -1 keeps trailing empty strings, which the loop below strips; inner blank
        // lines stay, so indices match the output.
        for (String line : text.split("\n", -1)) {
            lines.add(line.trim().replaceAll("\\s+", " "));
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        // The list carries the callable's result out of the lambda, which cannot assign a local
        // variable.
        List<T> result = new ArrayList<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception e) {
                // Checked exceptions are wrapped here, and invokeAndWait then throws them to the
                // caller as an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }
}
