package jkiv.gui.menu

// Own classes
import jkiv._
import jkiv.WindowInterpreter._
import kiv.communication.{CloseThisUnitCommand, Command}

import java.awt.event.{ActionListener, ActionEvent}
import jkiv.gui.unitwindow.UnitWindow
import jkiv.gui.strategywindow.LemmaTreeNode

/**
 * This is a container class for the action being executed at each selection of the main menu
 * 
 */
object JKivMenuAction
{
	
	/**
	 * Action: Sends a specific command to the IO Thread.
	 * 
	 * @return The action..
	 */
	def commandActionListener (command : Command) : ActionListener = new ActionListener
	{
		// The close check compares with a fresh CloseThisUnitCommand. It matches only if that
		// command's equality treats separate instances as equal.
		def actionPerformed (e:ActionEvent)
		{
          // HACK: on close we first save all states to the strategy tree
          if(command == new CloseThisUnitCommand)
          {
            on((unitWindow : UnitWindow) =>
            {
              // The strategy tree states are saved before the close command is sent, while the
              // unit is still open.
              LemmaTreeNode.saveStates()
            })
          }
          // END HACK
          
		  KIVSystem.sendKIV(command)
		}
	}
	
	/**
	 * Action: Reloads Standard Kivrc File
	 */
	val reloadKivrcAction:ActionListener = new ActionListener
	{
		def actionPerformed (e:ActionEvent)
		{
			GlobalProperties.initStatic(true)
		}
	}
	
        /**
	 * Action: Toggles the search panel of the visible strategy and signature panels
	 */
	val findAction:ActionListener = new ActionListener
	{
		def actionPerformed (e:ActionEvent)
		{
                  // Each search panel is toggled only if its panel is visible. When both panels
                  // are visible, both toggle.
                  if(UnitWindow.currentUnitWindow.innerpanel.strategyPanel.isVisible)
                  {
                    val strpanel = UnitWindow.currentUnitWindow.innerpanel.strategyPanel
                    strpanel.searchPanel.toggleVisible
                  }
                  if(UnitWindow.currentUnitWindow.innerpanel.signaturePanel.isVisible)
                  {
                    val sigpanel = UnitWindow.currentUnitWindow.innerpanel.signaturePanel
                    sigpanel.searchPanel.toggleVisible
                  }

		}
	}
}
