package jkiv.gui

import jkiv.gui.util._
import jkiv.KIVSystem

import javax.swing.JComponent

import kiv.communication.{OptionsCommand}
import kiv.kivstate.Booloption

/**
 * Implements the KIV option window. This window allows the user to 
 * set a couple of boolean values inside the KIV's system.
 * 
 */
class OptionWindow(labelString : String, options : List[Booloption]) extends KivDialog("Options", labelString)
{
	/* list of all options */
	private val checkboxes = new scala.collection.mutable.ListBuffer[JKivCheckBox]()
	
	/**
	 * Creates the GUI for the option dialog. Creates one JKivCheckBox for
	 * each option in options.
	 * 
	 * @return GUI which can be added on any..
	 */
	def createCheckBoxesGUI () : JComponent =
	{
		// create mainbox
		val mainBox = JKivBox.createVerticalJKivBox
		mainBox.setBackground("Input.Choice.BG")
		// fill in the checkboxes
		options.foreach((option) =>
		{
			// The checkbox label is the option name, and getOptions reads it back from there.
			val checkbox = new JKivCheckBox(option.optionname, option.thebooloption)
			// Kept in creation order, so getOptions returns options in the same order as the given
			// list.
			checkboxes += checkbox
			
			checkbox.setBackground("Input.Choice.BG")
			mainBox.add(checkbox)
		})
		// create main Panel which centers all options 
		val mainPanel = new JKivPanel
		mainPanel.setLayout(new java.awt.BorderLayout)
		mainPanel.setBackground("Input.Choice.BG")
		mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 0, 3))
		mainPanel.add(mainBox, java.awt.BorderLayout.CENTER)
		// The scroll pane keeps long option lists usable once the window size is limited.
		new JKivScrollPane(mainPanel)
	}
	
	/**
	 * Converts the GUI state back to a list of options. 
	 * 
	 * @return Returns the options to which this window currently corresponds
	 */
	def getOptions = checkboxes.map((ch) => 
	{
		// Each option is rebuilt from the checkbox text and its selected state, not from the
		// original Booloption.
		new Booloption(ch.getText, ch.isSelected)
	}).toList
	
	// Content 
	getContentPane.add(createCheckBoxesGUI)	
	
	// Add Buttons
	addButtons(List("Okay", "Apply", "Cancel"), null)
	// Pack first, so the size limit and centering work on the computed size.
	pack	
	limitWindowSize
	setCenteredLocation
	setVisible(true)
	// End Constructor
	
	/**
	 * {@inheritDoc}
	 */
	override def okay () =
	{
		// Sends the same command as apply, then closes the dialog.
		KIVSystem.sendKIV(new OptionsCommand(getOptions))
		close
	}
	
	/**
	 * {@inheritDoc}
	 */
	override def apply () = KIVSystem.sendKIV(new OptionsCommand(getOptions))
	
	/**
	 * {@inheritDoc}
	 */
	override def cancel () = close	
}
