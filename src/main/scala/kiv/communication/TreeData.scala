/*
 * Holds the drawing state of one tree: fixed size and position fields, a TreeDataData marking a
 * begin or an update message, and mutable buffers of node texts, lines and nodes filled after
 * construction.
 */
package kiv.communication

import kiv.gui.PTTreeinfo
import scala.collection.mutable.ListBuffer

/**
 * Sealed, so TreeDataBegin and TreeDataUpdate are the only variants.
 */
abstract sealed class TreeDataData
case class TreeDataBegin(dont_open_window:Boolean, allcolors:List[String]) extends TreeDataData
case class TreeDataUpdate(updateFromNode:Int, updateToNode:Int, nodeShift:Int) extends TreeDataData

case class TreeData(current:Boolean, closed:Boolean, treeid:Int, width:Int, height:Int,
                    maxy:Int, curX:Int, curY:Int, linewidth:Int, name: String, treeinfo:PTTreeinfo, data:TreeDataData) {
  
  val abovenextlist = ListBuffer[NodeTextData]()
  val linelist = ListBuffer[LineData]()
  val nodelist = ListBuffer[NodeData]()
  
  /**
   * Stays null until assigned.
   */
  var rectangle : RectangleData = null
  
  var dowait = false
  
  var focus_x : Int = _
  var focus_y : Int = _

  /**
   * Both label methods append to abovenextlist, and the final flag (true here, false below)
   * separates above-node from next-to-node text.
   */
  def addTextAboveNode(nodeno:Int, x:Int, y:Int, text:String) = abovenextlist +=  NodeTextData(nodeno, x, y, text, true)
  def addTextNextToNode(nodeno:Int, x:Int, y:Int, text:String) = abovenextlist +=  NodeTextData(nodeno, x, y, text, false)
}
