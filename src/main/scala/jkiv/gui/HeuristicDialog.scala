/*
 * A modal Swing dialog in which the user picks heuristics with checkboxes on the left and orders
 * them in a list on the right, optionally appending whole named presets. The constructor builds
 * the GUI, pre-ticks the initial selection and shows the dialog. Because the dialog is modal, the
 * constructor returns only after the dialog is disposed. The `selected` list model is the single
 * ordered result. Checkbox toggles, the Remove button and presets all edit it, and Up and Down
 * swap neighbours in it. Only the Okay button sets `accepted`, so `getSelected` afterwards yields
 * the list or None.
 */
package jkiv.gui

import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import java.awt.event.{ActionEvent, ActionListener, WindowAdapter, WindowEvent}
import java.awt.{BorderLayout, Component, FlowLayout}
import kiv.compat.CollectionConverters._
import jkiv.gui.util.{JKivScrollPane, JKivBox, JKivButton, JKivCheckBox, JKivComboBox, JKivList, JKivPanel, MultiLineList}
import jkiv.GlobalProperties

import scala.collection.mutable.LinkedHashMap

class HeuristicDialog(heuristics: List[String],
                      selectedStrings: List[String],
                      presets: LinkedHashMap[String, List[String]] = LinkedHashMap[String, List[String]] ()) extends JDialog {

  setTitle("Change your Heuristic Set")

  setModal(true)

  /**
   * Holds the available heuristics in checkbox order, so an index found here is also the index of
   * that heuristic's checkbox in availableComponents.
   */
  private val available: DefaultListModel[String] = new DefaultListModel[String]

  /**
   * Ordered model behind selectedList; its contents in order are what getSelected returns.
   */
  private val selected: DefaultListModel[String] = new DefaultListModel[String];

  private var accepted: Boolean = false;

  /**
   * Checkboxes of the left column, filled by createAvailableGUI; selectAvailable and
   * deselectAvailable rely on it being set before they run.
   */
  private var availableComponents: Array[Component] = _

  private val selectedList : JKivList[String] = new MultiLineList[String](selected)

  private val remove: JButton = new JKivButton("Remove")

  private val up: JButton = new JKivButton("Up")

  private val down: JButton = new JKivButton("Down")

  private val presetsAvailable = !presets.isEmpty

  private val presetStrs = presets.keys

  private val cancel = new JKivButton("Cancel")

  cancel.addActionListener {
    e: ActionEvent =>
      dispose()
  }

  private val ok = new JKivButton("Okay")

  ok.addActionListener {
    e: ActionEvent =>
      accepted = true
      dispose();
  }

  // Every field used by the GUI builders is declared above this line, so it is already initialised
  // when these builders run.
  getContentPane.add(createHeuristicsGUI(heuristics, selectedStrings));
  // Must run after the heuristics panel is added, because it wraps the current content pane and
  // puts the button row beneath it.
  createAcceptCancelButtons

  // Closing the window is handled by the listener below, which disposes without setting accepted,
  // so it acts like Cancel.
  setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

  addWindowListener(new WindowAdapter() {
    override def windowClosing(event: WindowEvent) {
      dispose();
    }
  })

  pack()
  setCenteredLocation()
  // For a modal dialog this call blocks until dispose is called, so getSelected is only meaningful
  // after the constructor returns.
  setVisible(true)

  private def createAcceptCancelButtons: JComponent = {

    val buttonPanel = new JKivPanel();

    buttonPanel.setBackground("HeuristicWindow.BG");

    buttonPanel.add(ok);
    buttonPanel.add(cancel);

    val newContentPane = new JKivPanel();

    newContentPane.setLayout(new BorderLayout());
    newContentPane.add(super.getContentPane, "Center");
    newContentPane.add(buttonPanel, "South");

    super.setContentPane(newContentPane);

    buttonPanel
  }

  private def createHeuristicsGUI(theAvailable: List[String], theSelected: List[String]): JComponent = {

    val mainBox : JKivBox = JKivBox.createHorizontalJKivBox()

    mainBox.add(createAvailableGUI(theAvailable))

    mainBox.add(Box.createHorizontalStrut(3))

    mainBox.add(createSelectedGUI(theSelected))

    val mainPanel = new JKivPanel

    mainPanel.setBackground("HeuristicWindow.BG")
    mainPanel.setLayout(new BorderLayout)
    mainPanel.add(mainBox, "Center");

    // Ticks the checkbox of each initially selected heuristic. setSelected fires no ActionEvent,
    // so checkBoxListener does not add these names to `selected` a second time. Names missing from
    // theAvailable are skipped.
    theSelected foreach {
      case sel => selectAvailable(sel)
    }

    mainPanel
  }

  private def createAvailableGUI(theAvailable: List[String]): JComponent = {

    available.clear()

    theAvailable foreach {
      case heu => available.addElement(heu)
    };

    val availableBox = JKivBox.createVerticalJKivBox()

    availableBox.setBackground("HeuristicWindow.Select.BG");

    // Shared by all checkboxes; it maps a checkbox's label back to its heuristic name to add it to
    // or remove it from the ordered list.
    val checkBoxListener : ActionListener = new ActionListener() {
      def actionPerformed(event: ActionEvent) {
        val checkBox : JCheckBox = event.getSource.asInstanceOf[JCheckBox];

        if (checkBox.isSelected())
          addSelected(checkBox.getText());
        else
          removeSelected(checkBox.getText());

        enableButtons();
      }
    }

    var i: Int = 0;

    while (i < theAvailable.size) {
      {
        val checkBox : JKivCheckBox = new JKivCheckBox(theAvailable(i));
        checkBox.setBackground("HeuristicWindow.Select.BG");
        checkBox.setForeground("HeuristicWindow.Select.FG");
        checkBox.setFont("Rule");

        checkBox.addActionListener(checkBoxListener);

        availableBox.add(checkBox);
      }
      i += 1;
    }

    // Components are added in the same order as the elements of `available`, so the two stay
    // index-aligned.
    availableComponents = availableBox.getComponents()

    val availableInnerPanel = new JKivPanel
    availableInnerPanel.setLayout(new BorderLayout)
    availableInnerPanel.setBackground("HeuristicWindow.Select.BG")
    availableInnerPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    availableInnerPanel.add(availableBox, "Center")

    val availablePanel = new JKivPanel

    availablePanel.setLayout(new BorderLayout())

    val stb = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(GlobalProperties.getColor("HeuristicWindow.Select.Frame.FG")), "Select");

    stb.setTitleColor(GlobalProperties.getColor("HeuristicWindow.Select.Frame.FG"));
    stb.setTitleFont(GlobalProperties.getFont("Label"));

    availablePanel.setBorder(stb);

    availablePanel.setBackground("HeuristicWindow.BG")

    val scrollPane : JKivScrollPane = new JKivScrollPane(availableInnerPanel);

    availablePanel.add(scrollPane, "Center")
    availablePanel
  }

  /**
   * With duplicate names, indexOf finds the first one, so only that checkbox is ticked.
   */
  private def selectAvailable(heuname: String) {
    val index = available.indexOf(heuname);

    if (index >= 0)
      availableComponents(index).asInstanceOf[JCheckBox].setSelected(true);
  }

  private def deselectAvailable(heuristic: String) {
    val index = available.indexOf(heuristic);

    if (index >= 0)
      availableComponents(index).asInstanceOf[JCheckBox].setSelected(false)
  }

  /**
   * Inserts directly after the highlighted list entry, or appends when nothing is highlighted. An
   * existing copy is first removed and pos is shifted to compensate, e.g. in [a,b,c] with c
   * highlighted, pos is 3, a is removed from 0, pos becomes 2, giving [b,c,a].
   */
  private def addSelected(heuristic: String) {
    var pos: Int = 0;

    if (selectedList.isSelectionEmpty)
      pos = selected.getSize
    else
      pos = selectedList.getSelectedIndex + 1;

    val oldIndex = selected.indexOf(heuristic);

    if (oldIndex != -1) {
      selected.removeElementAt(oldIndex);
      if (oldIndex < pos)
        pos = pos - 1;
    }
    selected.add(pos, heuristic);

  }

  /**
   * Keeps the highlight near its old position. In [a,b,c] with index 2 highlighted, removing c
   * leaves size 2, so index 1 is highlighted. With no highlight, curSelected is -1 and stays -1.
   */
  private def removeSelected(heuristic: String) {
    val curSelected = selectedList.getSelectedIndex;
    val index = selected.indexOf(heuristic);
    if (index != -1)
      selected.removeElementAt(index);

    if (curSelected >= selected.getSize)
      selectedList.setSelectedIndex(curSelected - 1);
    else
      selectedList.setSelectedIndex(curSelected);
  }

  /**
   * Needs index > 0; enableButtons enables Up only for a single highlighted entry above index 0.
   */
  private def raiseSelected(index: Int) {
    val prevObj: String = selected.getElementAt(index - 1);
    val selObj: String = selected.getElementAt(index);

    selected.set(index - 1, selObj);
    selected.set(index, prevObj);
    selectedList.setSelectedIndex(index - 1);
  }

  /**
   * Needs index + 1 < size; Down is enabled only for a single highlighted entry that has a
   * successor.
   */
  private def lowerSelected(index: Int) {
    val selObj: String = selected.getElementAt(index);
    val nextObj: String = selected.getElementAt(index + 1);

    selected.set(index, nextObj);
    selected.set(index + 1, selObj);
    selectedList.setSelectedIndex(index + 1);
  }

  /**
   * Copies the list model into an immutable List in display order.
   */
  private def getSelectedHeuristics() : List[String] = {

    val result: collection.mutable.ListBuffer[String] = new collection.mutable.ListBuffer[String]

    var i = 0

    while (i < selected.size) {
      result += selected.elementAt(i)
      i += 1
    }

    result.toList

  }

  /**
   * Appends each heuristic of the preset that is not yet in the list, always at the end and
   * ignoring the highlight, and ticks its checkbox. An unknown preset name adds nothing.
   */
  private def addPresetToSelection(presetName: String) {
    var size : Int = 0;
    var oldIndex : Int = 0;

    val heus = presets.getOrElse(presetName, List())

    heus foreach {
      case heu =>
        size = selected.getSize
        oldIndex = selected.indexOf(heu)

        if (oldIndex == -1)
          selected.add(size, heu)

        selectAvailable(heu)
    }
  }

  /**
   * Remove works on any non-empty highlight, while Up and Down need exactly one highlighted entry
   * that has room to move.
   */
  private def enableButtons() {
    val maxSelectedIndex = selectedList.getMaxSelectionIndex;
    val minSelectedIndex = selectedList.getMinSelectionIndex;

    remove.setEnabled(minSelectedIndex != -1);
    up.setEnabled((minSelectedIndex > 0) && (minSelectedIndex == maxSelectedIndex));
    down.setEnabled((maxSelectedIndex != -1) && (maxSelectedIndex + 1 < selected.getSize) && (maxSelectedIndex == minSelectedIndex));
  }

  private def createSelectedGUI(theSelected: List[String]) : JComponent  = {

    selected.clear()

    theSelected foreach {
      case x => selected.addElement(x)
    }

    selectedList.setFont("Rule");
    selectedList.setBackground("HeuristicWindow.Arrange.BG");
    selectedList.setForeground("HeuristicWindow.Arrange.FG");
    selectedList.setSelectionBackground("HeuristicWindow.Arrange.Slct.BG");
    selectedList.setSelectionForeground("HeuristicWindow.Arrange.Slct.FG");

    selectedList.addListSelectionListener(new ListSelectionListener() {
      def valueChanged(e: ListSelectionEvent) {
        enableButtons();
      }
    });

    remove.addActionListener(new ActionListener() {
      def actionPerformed(e: ActionEvent) {
        // The values are captured before removal, because each removeSelected call resets the
        // list's selection.
        val heuristics = selectedList.getSelectedValuesList();
        var i: Int = 0;

        while (i < heuristics.size) {
          removeSelected(heuristics.get(i).asInstanceOf[String])
          deselectAvailable(heuristics.get(i).asInstanceOf[String])
          i = i + 1
        }

        enableButtons()
      }
    })

    up.addActionListener(new ActionListener {
      def actionPerformed(e: ActionEvent) {
        raiseSelected(selectedList.getSelectedIndex)
        enableButtons()
      }
    })

    down.addActionListener(new ActionListener {
      def actionPerformed(e: ActionEvent) {
        lowerSelected(selectedList.getSelectedIndex)
        enableButtons()
      }
    })

    val buttons = new JKivPanel
    buttons.add(remove)
    buttons.add(up)
    buttons.add(down)
    buttons.setBackground("HeuristicWindow.Arrange.Frame.BG");

    val selectedBox = new JKivPanel
    selectedBox.setLayout(new BorderLayout);

    // The preset chooser appears only when at least one preset was passed in.
    if (presetsAvailable) {
      val presetPanel = createPresetSelectionPanel
      selectedBox.add(presetPanel, "North")
    }

    selectedBox.add(new JKivScrollPane(selectedList), "Center");
    selectedBox.add(buttons, "South");

    val selectedPanel = new JKivPanel

    selectedPanel.setLayout(new BorderLayout)

    val stb = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(GlobalProperties.getColor("HeuristicWindow.Arrange.Frame.FG")), "Arrange");

    stb.setTitleColor(GlobalProperties.getColor("HeuristicWindow.Arrange.Frame.FG"));
    stb.setTitleFont(GlobalProperties.getFont("Label"));

    selectedPanel.setBorder(stb)

    selectedPanel.setBackground("HeuristicWindow.BG")
    selectedPanel.add(selectedBox, "Center");

    // Sets the initial button state; with nothing highlighted, all three buttons start disabled.
    enableButtons();

    selectedPanel
  }

  def createPresetSelectionPanel : JKivPanel = {

    val addPresetBtn = new JKivButton("Add Preset")

    // Presets is a LinkedHashMap, so the combo box lists preset names in insertion order.
    val presetCB = new JKivComboBox[String](presetStrs.toArray)

    presetCB.setFont(GlobalProperties.getFont("Rule"))

    addPresetBtn.addActionListener{
      case e: ActionEvent => addPresetToSelection(presetCB.getSelectedItem.toString)
    }

    addPresetBtn.setEnabled(presetsAvailable)

    val presets = new JKivPanel

    presets.setLayout(new FlowLayout)
    presets.add(presetCB)
    presets.add(addPresetBtn)
    presets.setBackground("HeuristicWindow.Arrange.Frame.BG");

    presets
  }

  /**
   * Centres the dialog over the main window geometry. For example, x = 100, width = 800 and a
   * 400-wide dialog give a left edge of 100 + (800 - 400) / 2 = 300.
   */
  private def setCenteredLocation() {
    val windowSize = getSize()

    setLocation(GlobalProperties.WindowGeometry.x + (GlobalProperties.WindowGeometry.width - windowSize.width) / 2,
      GlobalProperties.WindowGeometry.y + (GlobalProperties.WindowGeometry.height - windowSize.height) / 2)
  }

  /**
   * Returns Some only when the dialog was closed with Okay. Cancel and the window close button
   * both yield None.
   */
  def getSelected : Option[List[String]] = {

    if (accepted)
      Some(getSelectedHeuristics())
    else
      None

  }
}
