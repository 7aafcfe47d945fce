package jkiv.gui.util

import javax.swing._
import scala.reflect._
import jkiv.GlobalProperties
import jkiv.gui.kivrc.JComponentKivRC

class JKivList[T <: AnyRef](dataModel: ListModel[T]) extends JList[T](dataModel) with JComponentKivRC {
  /**
   * Constructs a <code>JKivList</code> that displays the elements in
   * the specified array. This constructor just delegates to the
   * constructor that takes a {@link ListModel}.
   *
   * @param listData  the array of Objects to be loaded into the data model
   */
  def this(listData: Array[T]) {
    this ({
            // The model reads listData directly and fires no change events, so later writes to the
            // array are not announced to the list.
            new AbstractListModel[T] {
              override def getSize(): Int = listData.length
              override def getElementAt(i: Int): T = listData(i)
            }
          })
  }

  /**
   * Constructs an empty read-only model. The model can be changed with
   * the <code>setModel</code> method.
   */
  def this()(implicit t: ClassTag[T]) = {
    // The ClassTag is needed to create an empty Array[T] for a generic T.
    this (new Array[T](0))
  }

  def setSelectionBackground(selBgName: String): Unit = super.setSelectionBackground(GlobalProperties.getColor(selBgName))
  def setSelectionForeground(selFgName: String): Unit = super.setSelectionForeground(GlobalProperties.getColor(selFgName))
}
