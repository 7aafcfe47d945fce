package jkiv.gui

import java.awt.event.FocusEvent
import javax.swing.DefaultListModel

import jkiv.gui.util.MultiLineList
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The item lists of the choice dialogs.
class ChoiceListJobsTest {

  @Test
  def focusingAListWithNoSelectionSelectsTheFirstItem(): Unit = {
    val model = new DefaultListModel[String]
    List("natb", "natc").foreach(model.addElement)
    val list = new MultiLineList[String](model)
    // as Swing tells the list's focus listeners when the list gets the focus
    list.getFocusListeners.foreach(_.focusGained(new FocusEvent(list, FocusEvent.FOCUS_GAINED)))
    assertEquals(0, list.getSelectedIndex)
  }
}
