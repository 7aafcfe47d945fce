package jkiv.gui

import scala.collection.mutable.ListBuffer
import unitwindow.UnitWindow

import java.awt.event.{ActionListener, ActionEvent}
import jkiv.communication.GUICommunication
import javax.swing.{JMenu, JMenuItem}
import jkiv.gui.util.JKivMenuItem
import kiv.communication.WorkOnUnitCommand
import kiv.project.Unitname
import jkiv.KIVSystem

/**
 * Update a menu with all open units.
 *
 * @param menu the menu which is updated
 * @param initialPosition position in the menu where the unit entries start
 */ 
class UnitJMenu (private val menu : JMenu, private val initialPosition : Int)
{
  /**
   * Holds only the items this object inserted, so updates never remove the menu's other entries.
   */
  private val unitMenuItems = new ListBuffer[JMenuItem]()
  
  private val openUnitsObserverFunction : List[Unitname] => Unit = openUnitsObserver _
  
  private def openUnitsObserver (newUnits : List[Unitname]) =
  {
    // First remove all old menu items
    unitMenuItems.foreach((entry) => menu.remove(entry))
    // Cleared so the next update does not remove the same items again.
    unitMenuItems.clear
    
    // Create for each unit an entry
    newUnits.foreach((unit) =>
      {
        val menuItem = new JKivMenuItem(unit.name)
        menuItem.addActionListener(new ActionListener
          {
            def actionPerformed (e : ActionEvent)
            {
              // The current unit window's strategy panel is switched to its current tree before
              // the new unit is requested.
              val sp = UnitWindow.currentUnitWindow.innerpanel.strategyPanel
              sp.showCurrentTree
              KIVSystem.sendKIV(new WorkOnUnitCommand(unit))
            }
          })
        unitMenuItems += menuItem
      })
    
    // Now add everything to the menu
    for(i <- 0 until unitMenuItems.size) menu.insert(unitMenuItems(i), initialPosition + i)
  }
  
  /**
   * Call this method only when you want to get rid of this object
   */ 
  def close() = GUICommunication.openUnits -= openUnitsObserverFunction
  
  // Register observer
  GUICommunication.openUnits += openUnitsObserverFunction
  // Fills the menu once with the units already open. Later changes arrive through the registered
  // observer.
  openUnitsObserver(GUICommunication.openUnits.getValue)
}
