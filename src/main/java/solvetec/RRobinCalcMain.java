/*
 * Runs a Swing calculator that searches for round-robin starting lineups. For L lanes and R stages
 * it fills an R-by-L table of starting offsets, with lane 0 fixed at 0, so that every difference
 * between two offsets in one stage, taken both ways modulo the racer count N, is nonzero and used
 * at most once across all stages. The Calculate listener validates the lane, stage and extra-racer
 * fields and starts CalculateRoundRobin on a new thread. Its run method links one Position object
 * per free cell into a chain and drives a depth-first search through calcPosition, where every
 * level shares the racerTest marks and the startLineUp table. When no lineup exists for the
 * current N, run adds one racer and searches again, while the find-all modes instead enumerate
 * every lineup into the Output tab; progress reaches the Calc tab through ResultsTableModel, and
 * Stop ends the search by clearing its running flag.
 */
package solvetec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Window holding the Calc and Output tabs; its int fields are written by the focus listeners and
 * the Calculate listener on the event thread and read by the search thread, which also writes
 * numOfRacers.
 */
public class RRobinCalcMain extends JFrame{
    private JTabbedPane tabbedPane;
    private JPanel calcPanel;
    private JTextArea outputTextArea;
    private JScrollPane outputScrollPane;
    private JTextField numberOfLanesTextField, racesPerLaneTextField, idealNumOfRacersTextField,
            addRacersTextField, numberOfRacersTextField;
    private JTable resultsTable;
    private JButton calculateButton, stopButton;
    private ResultsTableModel resultsTableModel;
    private JScrollPane resultsScrollPane;
    private JCheckBox notConsecutiveCheckBox;
    private JRadioButton normalCalcRadioButton, findAllRadioButton, findAllFilterRadioButton;
    private JRadioButton useShortCutRadioButton, entireLnUpRadioButton, entireLnUpShortRadioButton;
    private JRadioButton displayAllRadioButton, displayRowOneRadioButton, displayThreeRadioButton, displayNoneRadioButton;
    private ButtonGroup displayButtonGroup, calcButtonGroup;
    /**
     * numOfLanes, racesPerLane and addRacers hold the last validated field values; numOfRacers is
     * set and raised by the search thread and is the modulus N for every difference test.
     */
    private int numOfRacers, numOfLanes, racesPerLane, addRacers;
    /**
     * Indexed [stage][lane]; each entry is a starting offset, so in the printed schedule heat h of
     * that stage puts racer (h + offset) mod N in that lane. Lane 0 is zeroed before each attempt
     * and no Position ever assigns it.
     */
    private int[][] startLineUp;
    /**
     * Set true by run once a search attempt succeeds; it ends the outer retry loop and gates the
     * Entire Lineup printout.
     */
    private boolean validLineUp;
    private Thread calculateRRThread;
    /**
     * Most recent search task; the Stop listener calls stopCalc on it.
     */
    private CalculateRoundRobin calcRR;

    /**
     * Lays out the Calc tab with GridBagLayout: input labels and fields in rows 0 to 3, the option
     * check box and calculation modes in rows 4 to 10, Calculate and Stop in row 11, the results
     * table in row 12 and the racers-needed field in row 13, with the display modes stacked in
     * column 3.
     */
    public RRobinCalcMain() {
        super("Round Robin Calculator");
        setDefaultCloseOperation(
                JFrame.EXIT_ON_CLOSE);
        setLayout(new GridLayout(1, 1));
        calcPanel = new JPanel();
        calcPanel.setLayout(new GridBagLayout());
        setMinimumSize(new Dimension(375, 538));
        GridBagConstraints c = new GridBagConstraints();

        outputTextArea = new JTextArea(5, 24);
        outputScrollPane = new JScrollPane(outputTextArea);
        outputTextArea.setEditable(false);
        outputTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        // Defaults of 4 lanes, 1 race per lane and no extra racers; with these the ideal count is
        // 4 * 3 * 1 + 1 = 13, the text the ideal field starts with.
        validLineUp = false;
        numOfRacers = 0;
        numOfLanes = 4;
        racesPerLane = 1;
        addRacers = 0;

        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(2, 5, 3, 5);
        c.anchor = GridBagConstraints.LINE_START;
        c.gridwidth = 2;
        calcPanel.add(new JLabel("Number of Lanes:"), c);
        c.gridy = 1;
        calcPanel.add(new JLabel("Races Per Lane:"), c);
        c.gridy = 2;
        calcPanel.add(new JLabel("Ideal Number of Racers:"), c);
        c.gridy = 3;
        calcPanel.add(new JLabel("Additional Racers Above Ideal:"), c);

        c.gridwidth = 1;

        numberOfLanesTextField = new JTextField(3);
        numberOfLanesTextField.setText("" + numOfLanes);
        numberOfLanesTextField.addFocusListener(new LanesFocusListener());
        c.gridx = 2;
        c.gridy = 0;
        calcPanel.add(numberOfLanesTextField, c);

        racesPerLaneTextField = new JTextField(3);
        racesPerLaneTextField.setText("" + racesPerLane);
        racesPerLaneTextField.addFocusListener(new RacesFocusListener());
        c.gridy = 1;
        calcPanel.add(racesPerLaneTextField, c);

        idealNumOfRacersTextField = new JTextField(3);
        idealNumOfRacersTextField.setEditable(false);
        idealNumOfRacersTextField.setFocusable(false);
        // Only the lanes and races focus listeners rewrite this field after construction.
        idealNumOfRacersTextField.setText("13");
        c.gridy = 2;
        calcPanel.add(idealNumOfRacersTextField, c);

        addRacersTextField = new JTextField(3);
        addRacersTextField.setText("" + addRacers);
        addRacersTextField.addFocusListener(new AddRacersFocusListener());
        c.gridy = 3;
        calcPanel.add(addRacersTextField, c);

        notConsecutiveCheckBox = new JCheckBox("Nonconsecutive Lineup");
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy = 4;
        calcPanel.add(notConsecutiveCheckBox, c);

        normalCalcRadioButton = new JRadioButton("Normal Calculations");
        normalCalcRadioButton.setSelected(true);
        c.gridy = 5;
        calcPanel.add(normalCalcRadioButton, c);

        useShortCutRadioButton = new JRadioButton("Use B1 Short Cut");
        c.gridy = 6;
        calcPanel.add(useShortCutRadioButton, c);

        entireLnUpRadioButton = new JRadioButton("Entire Lineup Normal Calc");
        c.gridy = 7;
        calcPanel.add(entireLnUpRadioButton, c);

        entireLnUpShortRadioButton = new JRadioButton("Entire Lineup Short Cut");
        c.gridy = 8;
        calcPanel.add(entireLnUpShortRadioButton, c);

        findAllRadioButton = new JRadioButton("Find All Possible");
        c.gridy = 9;
        calcPanel.add(findAllRadioButton, c);

        findAllFilterRadioButton = new JRadioButton("Find All Possible Filtered");
        c.gridy = 10;
        calcPanel.add(findAllFilterRadioButton, c);

        // Exactly one calculation mode can be selected; run and the Position classes read these
        // buttons directly while searching.
        calcButtonGroup = new ButtonGroup();
        calcButtonGroup.add(normalCalcRadioButton);
        calcButtonGroup.add(findAllRadioButton);
        calcButtonGroup.add(findAllFilterRadioButton);
        calcButtonGroup.add(useShortCutRadioButton);
        calcButtonGroup.add(entireLnUpRadioButton);
        calcButtonGroup.add(entireLnUpShortRadioButton);

        calculateButton = new JButton("Calculate");
        calculateButton.addActionListener(new CalculateActionListener());
        c.gridx = 0;
        c.gridy = 11;
        c.gridwidth = 1;
        calcPanel.add(calculateButton, c);

        // Starts as 1 by 4 zeros to match the default single stage of 4 lanes; disabled and
        // unfocusable, so it serves only as a live view of startLineUp.
        resultsTableModel = new ResultsTableModel();
        resultsTable = new JTable(resultsTableModel);
        resultsScrollPane = new JScrollPane(resultsTable);
        resultsScrollPane.setPreferredSize(new Dimension(350, 100));
        resultsScrollPane.setBorder(BorderFactory.createTitledBorder("Calculation Display:"));
        resultsTable.setEnabled(false);
        resultsTable.setFocusable(false);
        c.gridx = 0;
        c.gridy = 12;
        c.gridwidth = 4;
        // Only the results pane stretches when the window grows; fill and weighty are put back so
        // later cells keep their natural size.
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        calcPanel.add(resultsScrollPane, c);
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0.0;

        c.gridy = 13;
        c.gridwidth = 2;
        calcPanel.add(new JLabel("Number of Racers Needed:"), c);
        numberOfRacersTextField = new JTextField(3);
        numberOfRacersTextField.setEditable(false);
        numberOfRacersTextField.setFocusable(false);
        c.gridx = 2;
        c.gridwidth = 1;
        calcPanel.add(numberOfRacersTextField, c);

        // Row 11, column 1 places Stop beside Calculate; gridwidth is still 1 from the
        // racers-needed field.
        c.gridx = 1;
        c.gridy = 11;

        stopButton = new JButton("Stop");
        stopButton.addActionListener(new stopListener());
        stopButton.setEnabled(false);
        // Enabled by the Calculate listener only while a search runs.
        calcPanel.add(stopButton, c);

        c.gridx = 3;
        c.gridy = 0;
        // weightx 1.0 gives any extra width to the display-mode column; it stays set for the
        // remaining display cells.
        c.weightx = 1.0;
        calcPanel.add(new JLabel("Display Calculations"), c);

        c.gridy = 1;
        displayAllRadioButton = new JRadioButton("All");
        displayAllRadioButton.setFocusable(false);
        calcPanel.add(displayAllRadioButton, c);

        c.gridy = 2;
        displayRowOneRadioButton = new JRadioButton("First Row ");
        displayRowOneRadioButton.setSelected(true);
        displayRowOneRadioButton.setFocusable(false);
        calcPanel.add(displayRowOneRadioButton, c);

        c.gridy = 3;
        displayThreeRadioButton = new JRadioButton("First Three cells");
        displayThreeRadioButton.setFocusable(false);
        calcPanel.add(displayThreeRadioButton, c);

        c.gridy = 4;
        displayNoneRadioButton = new JRadioButton("None");
        displayNoneRadioButton.setFocusable(false);
        calcPanel.add(displayNoneRadioButton, c);

        // The display mode is read once, when run builds its Position chain, to decide which cells
        // report each placed value to the table.
        displayButtonGroup = new ButtonGroup();
        displayButtonGroup.add(displayAllRadioButton);
        displayButtonGroup.add(displayRowOneRadioButton);
        displayButtonGroup.add(displayThreeRadioButton);
        displayButtonGroup.add(displayNoneRadioButton);
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Calc", calcPanel);
        tabbedPane.addTab("Output", outputScrollPane);
        add(tabbedPane);
        pack();
        setVisible(true);
        // Prints the packed window size to standard output.
        System.out.println(getSize());
        outputTextArea.setText("");


    }

    /**
     * One search job per Calculate press. It owns the Position chain, the racerTest difference
     * marks and the stored lineups, and the inner Position classes reach racerTest, running and
     * numOfRacers through this enclosing instance, so every level of the search sees the same
     * state.
     */
    private class CalculateRoundRobin implements Runnable {
        /**
         * Lineups already accepted in filtered find-all mode, each kept as a separate copy;
         * EndAllPosition compares every new candidate against them to drop repeated patterns.
         */
        private ArrayList<lineUpEntry> lineUpArray;
        /**
         * Written by stopCalc on the event thread and read in every search loop, hence volatile;
         * once false, every calcPosition loop exits and the recursion unwinds with false unless a
         * result was already found.
         */
        private volatile boolean running;
        /**
         * Indexed by difference 0..N-1: true means that difference is already used by a placed
         * pair in some stage, or is excluded, as 0 always is and 1 is in nonconsecutive mode.
         */
        private boolean[] racerTest;
        /**
         * Cap on Output text lines for find-all runs, checked by EndAllPosition before each
         * printout.
         */
        private int maxTextRows;

        /**
         * Resets the shared state and builds the Position chain, then repeats whole search
         * attempts until one succeeds or running is cleared, raising N by one after each failed
         * attempt in the normal modes; finally it shows the lineup, optionally prints the full
         * schedule and re-enables the controls.
         */
        @Override
        public void run() {
            validLineUp = false;
            running = true;
            // Scales the line cap by the lines and width of one printed lineup; for 4 lanes and 1
            // race: 4000000 * 3 / (20 + 12) = 375000 lines.
            maxTextRows = 4000000 * (racesPerLane + 2) / (5 * numOfLanes * racesPerLane + 12);
            lineUpArray = new ArrayList<lineUpEntry>();
            lineUpArray.clear();
            // The smallest count that can work: R stages of L offsets give R * L * (L - 1) ordered
            // pairs, each needing its own nonzero difference mod N, so N - 1 must be at least
            // that; 4 lanes and 2 races give 4 * 3 * 2 + 1 = 25, plus any requested extra racers.
            numOfRacers = numOfLanes * (numOfLanes - 1) * racesPerLane + 1 + addRacers;
            numberOfRacersTextField.setText("" + numOfRacers);
            numberOfRacersTextField.setBackground(getBackground());
            // A fresh table per run, sized for the current inputs, so no offsets from an earlier
            // run of a different size are read.
            startLineUp = new int[racesPerLane][numOfLanes];
            outputTextArea.setText("");
            Thread.yield();

            // One Position per free cell, lanes 1..L-1 of each stage. Built backwards so each new
            // object's next is the one built just before it, which makes a row-major chain; 3
            // lanes and 2 stages build [1][1], [1][0], [0][1], [0][0] and search in the order
            // [0][0], [0][1], [1][0], [1][1].
            Position[][] incPositions = new Position[racesPerLane][numOfLanes - 1];
            Position tempPos = null;
            for (int row = racesPerLane - 1; row >= 0; row--) { // stage
                for (int col = numOfLanes - 2; col >= 0; col--) {  // lane
                    // Only the first object built, the last cell of the last stage, has no
                    // successor; it becomes the terminal level that reports a completed lineup
                    // instead of recursing.
                    if (tempPos == null) { // recursive nested loops
                        if (!findAllRadioButton.isSelected() && !findAllFilterRadioButton.isSelected()) {
                            incPositions[row][col] = new EndPosition(row, col + 1, tempPos);
                        } else {
                            incPositions[row][col] = new EndAllPosition(row, col + 1, tempPos);
                        }
                    } else {
                        // Other cells become DisplayPosition, which also pushes each placed value
                        // to the table, according to the display mode: every cell, all of stage 0,
                        // or stage 0 lanes 1 and 2 (with the fixed lane 0 that makes three cells);
                        // otherwise they become a plain Position.
                        if (displayAllRadioButton.isSelected()) {
                            incPositions[row][col] = new DisplayPosition(row, col + 1, tempPos);
                        } else if (displayRowOneRadioButton.isSelected() && row == 0) {
                            incPositions[row][col] = new DisplayPosition(row, col + 1, tempPos);
                        } else if (displayThreeRadioButton.isSelected() && row == 0 && col < 2) {
                            incPositions[row][col] = new DisplayPosition(row, col + 1, tempPos);
                        } else {
                            incPositions[row][col] = new Position(row, col + 1, tempPos);
                        }
                    }
                    tempPos = incPositions[row][col];
                }  // end col loop
            }
            // Find-all output goes to the Output tab, so it is brought to the front.
            if (findAllRadioButton.isSelected() || findAllFilterRadioButton.isSelected()) {
                tabbedPane.setSelectedIndex(1);
            }
            while (!validLineUp && running) {
                // okay we keep looking for a proper setup (or until the user stops).
                // We will start with the absolute opposite (nonconsecutive lineups)
                // or with something similar to
                // [[0,2,4,6,8,10,12][0,3,6,9,12,2,5][0,5,10,2,7,12,4][0,7,1,8,2,9,3]]
                validLineUp = true;

                // Clears offsets left by the previous failed attempt, including lane 0, which
                // stays 0 for the whole attempt.
                for (int row = 0; row < racesPerLane; row++) {
                    for (int col = 0; col < numOfLanes; col++) {
                        startLineUp[row][col] = 0; // zero out setup each time needed
                    }
                }
                // Blocks until the table has been resized and refilled on the event thread, so
                // later setValueAt calls from this thread address cells that already exist.
                resultsTableModel.setDataOnEventThread(startLineUp);

                // setup mod checker
                racerTest = new boolean[numOfRacers];
                // Difference 0 would mean two lanes share an offset, so it is marked used from the
                // start.
                racerTest[0] = true;

                for (int racer = 1; racer < numOfRacers; racer++) {
                    racerTest[racer] = false;  //setup the checking array
                }
                // set up the maximum number of possible racers per each stage line
                for (int row = 0; row < incPositions.length; row++) {
                    // Each level gets room for N candidates and an empty list; redone every
                    // attempt because N may have grown since the last one.
                    for (int col = 0; col < incPositions[0].length; col++) {
                        incPositions[row][col].setMaxRacers(numOfRacers);
                    }
                }

                // Full search from stage 0 lane 1, seeded with every unmarked value, which sets up
                // the rule that a level's candidate list equals the set of unmarked differences at
                // its entry.
                if (!useShortCutRadioButton.isSelected() && !entireLnUpShortRadioButton.isSelected()) {
                    if (notConsecutiveCheckBox.isSelected()) {
                        // Nonconsecutive mode forbids difference 1 and its mirror N - 1, so no two
                        // racers one apart modulo N share a heat; both are marked without being
                        // placed.
                        racerTest[1] = true; // set the center, start of notConsecutive patterns
                        racerTest[numOfRacers - 1] = true;
                        for (int racer = 2; racer < numOfRacers - 1; racer++) {
                            incPositions[0][0].addRacer(racer);
                        }
                    } else {
                        for (int racer = 1; racer < numOfRacers; racer++) {
                            incPositions[0][0].addRacer(racer);
                        }
                    }
                    // True only if every later level also found a value; on success startLineUp
                    // holds the complete lineup.
                    validLineUp = incPositions[0][0].calcPosition();
                } else {
                    // Short-cut modes skip the search for stage 0 lane 1, fixing it at 1 (or 2 in
                    // nonconsecutive mode) and marking that difference and its mirror, then start
                    // at lane 2, so the [0][0] level is not called; this needs at least 3 lanes,
                    // which is why the focus listener disables these modes for 2 lanes.
                    if (notConsecutiveCheckBox.isSelected()) {
                        startLineUp[0][1] = 2;
                        racerTest[1] = true;
                        racerTest[numOfRacers - 1] = true;
                        // 1 and N - 1 are excluded as in normal nonconsecutive mode and 2 and N -
                        // 2 are taken by the fixed offset, so candidates start at 3.
                        racerTest[2] = true;
                        racerTest[numOfRacers - 2] = true;
                        // Shows the fixed offset at once, since no Position writes that cell.
                        resultsTableModel.setValueAt(2,0,1);
                        for (int racer = 3; racer < numOfRacers - 2; racer++) {
                            incPositions[0][1].addRacer(racer);
                        }
                    } else {
                        startLineUp[0][1] = 1;
                        racerTest[1] = true;
                        racerTest[numOfRacers - 1] = true;
                        resultsTableModel.setValueAt(1,0,1);
                        for (int racer = 2; racer < numOfRacers - 1; racer++) {
                            incPositions[0][1].addRacer(racer);
                        }
                    }
                    validLineUp = incPositions[0][1].calcPosition();
                }
                // A failed attempt that was not stopped: in find-all modes every lineup has by
                // then been printed, so the run ends; other modes retry with one more racer and
                // flag the count in yellow as above the computed minimum.
                if (!validLineUp && running) { // check if there will be additional racers
                    if (findAllRadioButton.isSelected() || findAllFilterRadioButton.isSelected()) {
                        running = false; // don't want to display racer count, stop getting more layouts
                        lineUpArray.clear();
                    } else {
                        numOfRacers++;
                        numberOfRacersTextField.setText("" + numOfRacers);
                        numberOfRacersTextField.setBackground(Color.YELLOW);
                    }
                }
            } // end outer while

            // Shows the final lineup, or the last partial state if the search was stopped.
            resultsTableModel.setDataOnEventThread(startLineUp);
            // Expands each stage into all N heats: lane l of heat h gets racer (h + offset) mod N,
            // so each racer runs once in every lane per stage; with N = 7 and offsets 0, 1, 3,
            // heat 0 is 0, 1, 3 and heat 5 is 5, 6, 1.
            if ((entireLnUpRadioButton.isSelected() || entireLnUpShortRadioButton.isSelected()) && validLineUp) {
                tabbedPane.setSelectedIndex(1);
                outputTextArea.append("\n********************\n");
                outputTextArea.append("** Entire Lineup  **\n");
                outputTextArea.append("********************\n");
                String tempS = "";
                int tempI = 0;
                for (int stage = 0; stage < racesPerLane; stage++) {
                    outputTextArea.append("\nStage: " + (stage + 1) + "\n");
                    outputTextArea.append("--------------------\n");
                    for (int heat = 0; heat < numOfRacers; heat++) {
                        tempS = "";
                        for (int lane = 0; lane < numOfLanes; lane++) {
                            tempI = (heat + startLineUp[stage][lane]) % numOfRacers;
                            tempS += String.format("%4d", tempI) + ",";
                        }
                        outputTextArea.append(tempS + "\n");
                    }
                }
            }
            // Unlocks the inputs locked by the Calculate listener; the short-cut modes come back
            // only for more than 2 lanes, because they start at lane 2.
            calculateButton.setEnabled(true);
            numberOfLanesTextField.setEnabled(true);
            racesPerLaneTextField.setEnabled(true);
            addRacersTextField.setEnabled(true);
            findAllRadioButton.setEnabled(true);
            findAllFilterRadioButton.setEnabled(true);
            notConsecutiveCheckBox.setEnabled(true);
            normalCalcRadioButton.setEnabled(true);
            entireLnUpRadioButton.setEnabled(true);
            displayAllRadioButton.setEnabled(true);
            displayRowOneRadioButton.setEnabled(true);
            displayThreeRadioButton.setEnabled(true);
            displayNoneRadioButton.setEnabled(true);
            stopButton.setEnabled(false);
            if (numOfLanes > 2) {
                useShortCutRadioButton.setEnabled(true);
                entireLnUpShortRadioButton.setEnabled(true);
            }
        }

        /**
         * Only clears the flag; the search thread notices it at its next loop test, and run then
         * restores the controls itself.
         */
        public void stopCalc() {
            running = false;
        }

        /**
         * One cell of the lineup and one level of the depth-first search: its candidates are
         * filled by the previous level through addRacer and consumed by one calcPosition call,
         * which places a value, hands the still-free values to nextPosition and recurses.
         */
        private class Position {
            protected Position nextPosition;
            /**
             * positionRow is the stage and positionCol the lane, from 1 to L - 1; since lane 0
             * holds 0, each candidate is also its own difference from lane 0.
             */
            protected int positionRow;
            protected int positionCol;
            protected int racerCount;
            protected int[] availableRacers;

            public Position(int row, int col, Position next) {
                nextPosition = next;
                positionRow = row;
                positionCol = col;
                availableRacers = null;
                racerCount = 0;
            }

            /**
             * Replaces the candidate buffer with one of maxRacers slots and empties it; run calls
             * this before each attempt.
             */
            public void setMaxRacers(int maxRacers) {
                availableRacers = new int[maxRacers];
                racerCount = 0;
            }

            /**
             * The buffer always fits, since candidates are distinct values below N and it has N
             * slots.
             */
            public void addRacer(int racer) {
                availableRacers[racerCount] = racer;
                racerCount++;
            }

            /**
             * Tries each candidate in order: its differences to every earlier lane of the same
             * stage, and their mirrors mod N, must all be unmarked; if so they are marked, the
             * value is written and the next level searched with the values still unmarked. Returns
             * true once a full lineup exists below, else false after undoing its marks. With N = 7
             * and 3 lanes, lane 1 takes 1 (marks 1, 6); lane 2 rejects 2, since 2 - 1 = 1 is
             * marked, then takes 3, marking 3, 4, 2 and 5, giving 0, 1, 3.
             */
            public boolean calcPosition() {
                boolean validPosition = false;
                // The locals cache shared fields for the inner loops; rCount keeps the list length
                // because racerCount is cleared only at the end.
                boolean[] rTest = racerTest;
                int index = 0;
                int tNOR = numOfRacers;
                int rCount = racerCount;
                int pCol = positionCol;
                int[] startLineUpRow = startLineUp[positionRow];
                int[] aRacers = availableRacers;
                // Also ends when running is cleared, leaving validPosition false so every level
                // unwinds.
                while (!validPosition && index < racerCount && running) {
                    validPosition = true;
                    int currentRacer = aRacers[index];
                    //testing row looking for mod repeats
                    for (int col = 0; col < pCol && validPosition; col++) {
                        // Difference modulo N kept in 0..N-1; for lane 0 it is the candidate
                        // itself, so a candidate must itself be unmarked.
                        int checkRacer = currentRacer - startLineUpRow[col];
                        if (checkRacer < 0) {
                            checkRacer += tNOR;
                        }
                        if (rTest[checkRacer]) {
                            validPosition = false;
                        } else {
                            rTest[checkRacer] = true;
                            // The mirror N - d is the same pair read the other way; for even N and
                            // d = N / 2 it equals d, which was just marked, so such a candidate is
                            // always rejected.
                            checkRacer = tNOR - checkRacer;
                            if (rTest[checkRacer]) {
                                validPosition = false;
                            } else {
                                rTest[checkRacer] = true;
                            }
                        }
                    } // end col loop
                    // The candidate is placed and only values still unmarked are passed down, so
                    // the next level's list again equals the free differences at its entry.
                    if (validPosition) {
                        startLineUpRow[pCol] = currentRacer;
                        for (int i = 0; i < rCount; i++) {
                            if (!rTest[aRacers[i]]) {
                                nextPosition.addRacer(aRacers[i]);
                            }
                        }

                        validPosition = nextPosition.calcPosition(); // test if this next position can be filled with any available

                    } // end of if need to move to next position (recursive calls of level/array index
                    // Clearing every value of this level's list restores racerTest to its state on
                    // entry: at entry these were exactly the unmarked entries, and every mark set
                    // here or deeper was set on one of them. On success the marks are kept so the
                    // found lineup stays consistent.
                    if (!validPosition) {
                        index++;
                        for (int i = 0; i < rCount; i++) {
                            rTest[aRacers[i]] = false;
                        }
                    } // otherwise keep racer in line and try next racer, rebuild rTest data too
                } // end index/racer test loop
                // Empties the list so the previous level's next round of addRacer calls refills it
                // from index 0.
                racerCount = 0;  // reset to zero, for next use

                return validPosition;
            }
        }

        /**
         * Terminal level for the single-result modes: the same test, but a value that passes
         * completes the lineup, which is printed with the current N to the Output tab and reported
         * as true without recursing.
         */
        private class EndPosition extends Position {
            public EndPosition(int row, int col, Position next) {
                super(row, col, next);
            }

            @Override
            public boolean calcPosition() { // printout ending version
                boolean validPosition = false;
                boolean[] rTest = racerTest;
                int index = 0;
                int tNOR = numOfRacers;
                int rCount = racerCount;
                int pCol = positionCol;
                int[] startLineUpRow = startLineUp[positionRow];
                int[] aRacers = availableRacers;
                while (!validPosition && index < racerCount && running) {
                    validPosition = true;
                    int currentRacer = aRacers[index];

                    for (int col = 0; col < pCol && validPosition; col++) {  //testing row looking for mod repeats
                        int checkRacer = currentRacer - startLineUpRow[col];
                        if (checkRacer < 0) {
                            checkRacer += tNOR;
                        }
                        if (rTest[checkRacer]) {
                            validPosition = false;
                        } else {
                            rTest[checkRacer] = true;
                            checkRacer = tNOR - checkRacer;
                            if (rTest[checkRacer]) {
                                validPosition = false;
                            } else {
                                rTest[checkRacer] = true;
                            }
                        }
                    } // end col loop
                    if (validPosition) {
                        String temp = "";
                        startLineUpRow[pCol] = currentRacer;
                        outputTextArea.append("Number of racers: " + tNOR + "\n");
                        outputTextArea.append("Starting Heat Lineups:\n");
                        for (int i = 0; i < startLineUp.length; i++) {
                            for (int j = 0; j < startLineUp[0].length; j++) {
                                temp += String.format("%3d, ", startLineUp[i][j]);
                            }
                            outputTextArea.append(temp + "\n");
                            temp = "";
                        }
                        outputTextArea.append("\n");
                    }
                    if (!validPosition) {
                        index++;
                        for (int i = 0; i < rCount; i++) {
                            rTest[aRacers[i]] = false;
                        }
                    } // otherwise keep racer in line and try next racer, rebuild rTest data too
                } // end index/racer loop
                racerCount = 0;  // reset to zero, for next use
                return validPosition;
            }
        }

        /**
         * Terminal level for the find-all modes: each lineup that passes, and in filtered mode is
         * also sorted and new, is printed, then treated as a failure so the search keeps going and
         * the chain enumerates every lineup.
         */
        private class EndAllPosition extends Position {
            /**
             * Numbers the printed lineups; a fresh instance is built each run, so numbering
             * restarts at 0.
             */
            int count = 0;

            public EndAllPosition(int row, int col, Position next) {
                super(row, col, next);
            }

            @Override
            public boolean calcPosition() { // print out all possibilities
                boolean validPosition = false;
                boolean[] rTest = racerTest;
                int index = 0;
                int tNOR = numOfRacers;
                int rCount = racerCount;
                int pCol = positionCol;
                int[] startLineUpRow = startLineUp[positionRow];
                int[] aRacers = availableRacers;
                while (!validPosition && index < racerCount && running) {
                    validPosition = true;
                    int currentRacer = aRacers[index];

                    for (int col = 0; col < pCol && validPosition; col++) {  //testing row looking for mod repeats
                        int checkRacer = currentRacer - startLineUpRow[col];
                        if (checkRacer < 0) {
                            checkRacer += tNOR;
                        }
                        if (rTest[checkRacer]) {
                            validPosition = false;
                        } else {
                            rTest[checkRacer] = true;
                            checkRacer = tNOR - checkRacer;
                            if (rTest[checkRacer]) {
                                validPosition = false;
                            } else {
                                rTest[checkRacer] = true;
                            }
                        }
                    } // end col loop
                    if (validPosition) {
                        startLineUpRow[pCol] = currentRacer;
                        // Filtered mode keeps one form per pattern: offsets must ascend along each
                        // stage, and stages must ascend by their lane 1 offset.
                        if (findAllFilterRadioButton.isSelected()) {
                            for (int i = 0; i < startLineUp.length; i++) {
                                for (int j = 0; j < startLineUp[0].length - 1; j++) {
                                    for (int k = j + 1; k < startLineUp[0].length; k++) {
                                        if (startLineUp[i][k] < startLineUp[i][j]) {
                                            validPosition = false;
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < startLineUp.length - 1; i++) {
                                for (int j = i + 1; j < startLineUp.length; j++) {
                                    if (startLineUp[j][1] < startLineUp[i][1]) {
                                        validPosition = false;
                                    }
                                }
                            }

                            // some lineups are simply shifts of already found lineups which are
                            // identical "patterns" therefore, no need to store them because they are duplicates
                            for (int i = 0; i < lineUpArray.size() && validPosition; i++ ) {
                                boolean match = true;
                                // A stored lineup counts as a match only when every current stage
                                // matches some stage of it under isEqualTo, so lineups made of the
                                // same row patterns in other forms are dropped.
                                for (int j = 0; j < startLineUp.length; j++) {
                                    if (!lineUpArray.get(i).isEqualTo(startLineUp[j])){
                                        match = false;
                                    }
                                }
                                if (match) {
                                    validPosition = false;
                                }
                            }
                            // Stored as a copy, since startLineUp keeps changing as the search
                            // continues.
                            if (validPosition) {
                                lineUpArray.add(new lineUpEntry(startLineUp));
                            }
                        }
                    }
                    if (validPosition) {
                        String temp = "";
                        // When the line cap is reached, running is cleared and true is returned,
                        // which stops every level and leaves this lineup in startLineUp for
                        // display.
                        if (outputTextArea.getLineCount() < maxTextRows) {
                            outputTextArea.append(tNOR + ": " + count + "\n");
                            for (int i = 0; i < startLineUp.length; i++) {
                                for (int j = 0; j < startLineUp[0].length; j++) {
                                    temp += String.format("%3d, ", startLineUp[i][j]);
                                }
                                outputTextArea.append(temp + "\n");
                                temp = "";
                            }
                            outputTextArea.append("\n");
                            // Reported as not found so this level clears its marks and tries its
                            // next candidate, continuing the enumeration.
                            validPosition = false;
                            count++;
                        } else {
                            running = false;
                            outputTextArea.append("Maximum output text rows reached.");
                        }
                    }
                    if (!validPosition) {
                        index++;
                        for (int i = 0; i < rCount; i++) {
                            rTest[aRacers[i]] = false;
                        }
                    } // otherwise keep racer in line and try next racer, rebuild rTest data too
                } // end index/racer loop
                racerCount = 0;  // reset to zero, for next use
                return validPosition;
            }
        }

        /**
         * Same search step as Position, but each placed value is also written to the table so the
         * Calc tab shows the search's progress.
         */
        private class DisplayPosition extends Position {
            public DisplayPosition(int row, int col, Position next) {
                super(row, col, next);
            }

            @Override
            public boolean calcPosition() {
                boolean validPosition = false;
                boolean[] rTest = racerTest;
                int index = 0;
                int tNOR = numOfRacers;
                int rCount = racerCount;
                int pCol = positionCol;
                int[] startLineUpRow = startLineUp[positionRow];
                int[] aRacers = availableRacers;
                while (!validPosition && index < racerCount && running) {
                    validPosition = true;
                    int currentRacer = aRacers[index];

                    for (int col = 0; col < pCol && validPosition; col++) {  //testing row looking for mod repeats
                        int checkRacer = currentRacer - startLineUpRow[col];
                        if (checkRacer < 0) {
                            checkRacer += tNOR;
                        }
                        if (rTest[checkRacer]) {
                            validPosition = false;
                        } else {
                            rTest[checkRacer] = true;
                            checkRacer = tNOR - checkRacer;
                            if (rTest[checkRacer]) {
                                validPosition = false;
                            } else {
                                rTest[checkRacer] = true;
                            }
                        }
                    } // end col loop
                    if (validPosition) {
                        startLineUpRow[pCol] = currentRacer;
                        // Goes through the synchronized model; the repaint event is queued to the
                        // event thread.
                        resultsTableModel.setValueAt(currentRacer, positionRow, pCol);
                        for (int i = 0; i < rCount; i++) {
                            if (!rTest[aRacers[i]]) {
                                nextPosition.addRacer(aRacers[i]);
                            }
                        }
                        validPosition = nextPosition.calcPosition(); // test if this next position can be filled with any available
                    } // end of if need to move to next position (recursive calls of level/array index
                    if (!validPosition) {
                        index++;
                        for (int i = 0; i < rCount; i++) {
                            rTest[aRacers[i]] = false;
                        }
                    } // otherwise keep racer in line and try next racer, rebuild rTest data too
                } // end index/racer test loop
                racerCount = 0;  // reset to zero, for next use
                return validPosition;
            }

        }

        /**
         * Snapshot of one accepted lineup for the filtered find-all duplicate test.
         */
        private class lineUpEntry {

            public int[][] lineUp;

            /**
             * Deep copy, so later changes to startLineUp leave stored entries unchanged.
             */
            public lineUpEntry(int[][] entry) {
                lineUp = new int[entry.length][entry[0].length];
                for (int i = 0; i < entry.length; i++) {
                    for (int j = 0; j < entry[0].length; j++) {
                        lineUp[i][j] = entry[i][j];
                    }
                }
            }

            /**
             * Tests whether a row is the same cyclic pattern as any stored row: it compares the
             * row and its other forms, each made by rotating left one place and subtracting the
             * new first value mod N so it starts at 0. For N = 7, 0, 1, 3 is thus also tried as 0,
             * 2, 6 and 0, 4, 5.
             */
            public boolean isEqualTo(int [] line) {
                // Works on a copy so the caller's row in startLineUp is not modified.
                int [] tempLine = new int [line.length];
                for (int i = 0; i < line.length; i++) {
                    tempLine[i] = line[i];
                }
                boolean match = false;

                for (int row = 0; row < lineUp.length && !match; row++) {
                    for (int i = 0; i < tempLine.length && !match; i++) {
                        match = true;
                        for (int j = 0; j < tempLine.length; j++) {
                            if (tempLine[j] != lineUp[row][j]) {
                                match = false;
                            }
                        }
                        if (!match) {
                            int t = tempLine[0];
                            for (int k = 1; k < tempLine.length; k++) {
                                tempLine[k-1] = tempLine[k];
                            }
                            tempLine[tempLine.length-1] = t;

                            // Subtracting the same value from every entry keeps all differences
                            // within the row, which is why each form is the same pattern.
                            t = tempLine[0];
                            for (int k = 0; k < tempLine.length; k++) {
                                tempLine[k] -= t;
                                if (tempLine[k] < 0) {
                                    tempLine[k] += numOfRacers;
                                }
                            }
                        }
                    }
                }

                return match;
            }
        }
    }

    /**
     * Builds the window, which makes itself visible in its constructor.
     */
    public static void main(String[] args) {
        new RRobinCalcMain();
    }

    /**
     * Table backing the Calc tab display. It is written from the search thread, so every accessor
     * is synchronized on the model, and its table events are fired on the event thread.
     */
    private class ResultsTableModel extends AbstractTableModel {
        /**
         * Boxed copy of startLineUp shown by the table; it always has at least one row, since a
         * stage count below 1 is rejected.
         */
        private Integer[][] data;

        public ResultsTableModel() {
            data = new Integer[1][4];
            for (int row = 0; row < 1; row++) {
                for (int col = 0; col < 4; col++) {
                    data[row][col] = new Integer(0);
                }
            }
        }

        /**
         * Reallocates only when the shape changes: a new column count also fires a structure
         * change so the table rebuilds its columns, while a new row count only needs the data
         * event below. Going from the default 1 by 4 to 2 stages of 5 lanes takes the first
         * branch, after which the row test already passes.
         */
        public synchronized void setData(int[][] newData) {
            if (newData[0].length != data[0].length) {
                data = new Integer[newData.length][newData[0].length];
                fireTableStructureChanged();
            }
            if (newData.length != data.length) {
                data = new Integer[newData.length][newData[0].length];
            }
            for (int row = 0; row < newData.length; row++) {
                for (int col = 0; col < newData[0].length; col++) {
                    data[row][col] = new Integer(newData[row][col]);
                }
            }
            // Fired after every refill; it also covers a changed row count.
            fireTableDataChanged();
        }

        /**
         * Runs setData on the event thread and waits, so the table never paints storage whose size
         * changed under it.
         */
        public void setDataOnEventThread(int[][] newData) {
            try {
                SwingUtilities.invokeAndWait(() -> setData(newData));
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public synchronized int getRowCount() {
            return data.length;
        }

        /**
         * data[0] always exists because setData only receives tables with at least one stage.
         */
        @Override
        public synchronized int getColumnCount() {
            return data[0].length;
        }

        @Override
        public synchronized Object getValueAt(int rowIndex, int columnIndex) {
            return data[rowIndex][columnIndex];
        }

        /**
         * Overloads rather than overrides AbstractTableModel.setValueAt(Object, int, int); calls
         * with an int value pick this one as the more specific match after boxing. Unlike
         * setDataOnEventThread it does not wait for the event thread.
         */
        public synchronized void setValueAt(Integer value, int row, int col) {
            data[row][col] = value;
            SwingUtilities.invokeLater(() -> fireTableCellUpdated(row, col));
        }
    }

    /**
     * Locks every input and checks all three fields, starting a search thread only if lanes are at
     * least 2, races at least 1 and extra racers at least 0; otherwise each bad field gets back
     * its last accepted value and the controls are unlocked.
     */
    private class CalculateActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            numberOfRacersTextField.setBackground(getBackground());
            calculateButton.setEnabled(false);
            numberOfLanesTextField.setEnabled(false);
            racesPerLaneTextField.setEnabled(false);
            findAllRadioButton.setEnabled(false);
            findAllFilterRadioButton.setEnabled(false);
            notConsecutiveCheckBox.setEnabled(false);
            normalCalcRadioButton.setEnabled(false);
            useShortCutRadioButton.setEnabled(false);
            entireLnUpRadioButton.setEnabled(false);
            entireLnUpShortRadioButton.setEnabled(false);
            addRacersTextField.setEnabled(false);
            displayAllRadioButton.setEnabled(false);
            displayRowOneRadioButton.setEnabled(false);
            displayThreeRadioButton.setEnabled(false);
            displayNoneRadioButton.setEnabled(false);
            stopButton.setEnabled(true);
            // The Stop listener turns the button red; this restores its colour for the new run.
            stopButton.setBackground(calculateButton.getBackground());

            boolean validInput = true;
            int lanes = 0;
            int rpl = 0;
            int addr = 0;

            // Fields are checked again here, independent of the focus listeners; any failure,
            // including a parse error, marks the whole input invalid.
            try {
                lanes = Integer.parseInt(numberOfLanesTextField.getText());
                if (lanes < 2) {
                    throw new Exception();
                }
            } catch (Exception err) {
                validInput = false;
                numberOfLanesTextField.setText("" + numOfLanes);
            }

            try {
                rpl = Integer.parseInt(racesPerLaneTextField.getText());
                if (rpl < 1) {
                    throw new Exception();
                }
            } catch (Exception err) {
                validInput = false;
                racesPerLaneTextField.setText("" + racesPerLane);
            }
            try {
                addr = Integer.parseInt(addRacersTextField.getText());
                if (addr < 0) {
                    throw new Exception();
                }
            } catch (Exception err) {
                validInput = false;
                addRacersTextField.setText("" + addRacers);
            }
            // Values are stored only when all three are valid, so a run never mixes a new value
            // with a rejected one.
            if (validInput) {
                numOfLanes = lanes;
                racesPerLane = rpl;
                addRacers = addr;
                // A new task and thread for each press; Calculate stays disabled until run
                // re-enables it, so the previous run has ended by then.
                calcRR = new CalculateRoundRobin();
                calculateRRThread = new Thread(calcRR);
                calculateRRThread.start();
            } else {
                // Same unlock as at the end of run, with short-cut modes again only for more than
                // 2 lanes.
                calculateButton.setEnabled(true);
                numberOfLanesTextField.setEnabled(true);
                racesPerLaneTextField.setEnabled(true);
                findAllRadioButton.setEnabled(true);
                findAllFilterRadioButton.setEnabled(true);
                notConsecutiveCheckBox.setEnabled(true);
                normalCalcRadioButton.setEnabled(true);
                entireLnUpRadioButton.setEnabled(true);
                addRacersTextField.setEnabled(true);
                displayAllRadioButton.setEnabled(true);
                displayRowOneRadioButton.setEnabled(true);
                displayThreeRadioButton.setEnabled(true);
                displayNoneRadioButton.setEnabled(true);
                stopButton.setEnabled(false);
                if (numOfLanes > 2) {
                    useShortCutRadioButton.setEnabled(true);
                    entireLnUpShortRadioButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Shows the stop request in red and asks the running search to end; run restores the controls
     * when it exits.
     */
    private class stopListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            stopButton.setBackground(Color.RED);
            calcRR.stopCalc();
        }
    }

    /**
     * Validates the lane count when its field loses focus: a bad value reverts the field, a good
     * one is stored and refreshes the ideal count using the current races per lane.
     */
    private class LanesFocusListener implements FocusListener {
        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            try {
                int lanes = Integer.parseInt(numberOfLanesTextField.getText());
                if (lanes < 2) {
                    throw new Exception();
                }
                // Two lanes leave no lane 2 for the short-cut modes to start from, so they are
                // disabled and the normal mode is selected instead.
                if (lanes == 2) {
                    normalCalcRadioButton.setSelected(true);
                    useShortCutRadioButton.setEnabled(false);
                    entireLnUpShortRadioButton.setEnabled(false);
                } else {
                    useShortCutRadioButton.setEnabled(true);
                    entireLnUpShortRadioButton.setEnabled(true);
                }
                numOfLanes = lanes;
                // Ideal count L * (L - 1) * R + 1; 5 lanes and 1 race give 21.
                idealNumOfRacersTextField.setText("" + (numOfLanes * (numOfLanes - 1) * racesPerLane + 1));
            } catch (Exception err) {
                numberOfLanesTextField.setText("" + numOfLanes);
            }
        }
    }

    /**
     * Same validation for races per lane; a good value also refreshes the ideal count.
     */
    private class RacesFocusListener implements FocusListener {
        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            try {
                int rpl = Integer.parseInt(racesPerLaneTextField.getText());
                if (rpl < 1) {
                    throw new Exception();
                }
                racesPerLane = rpl;
                idealNumOfRacersTextField.setText("" + (numOfLanes * (numOfLanes - 1) * racesPerLane + 1));
            } catch (Exception err) {
                racesPerLaneTextField.setText("" + racesPerLane);
            }
        }
    }

    /**
     * Validates the extra-racer count; the ideal field is left alone, since it excludes extra
     * racers.
     */
    private class AddRacersFocusListener implements FocusListener {
        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            try {
                int addr = Integer.parseInt(addRacersTextField.getText());
                if (addr < 0) {
                    throw new Exception();
                }
                addRacers = addr;
            } catch (Exception err) {
                addRacersTextField.setText("" + addRacers);
            }
        }
    }
}
