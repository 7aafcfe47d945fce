/*
 * Carries a rectangle for one tree; applying it to a GUIinterface passes the geometry to
 * drawRectangle unchanged.
 */
package kiv.communication

case class DrawRectangleEvent(treeId : Int,
                              x : Int,
                              y : Int,
                              width : Int,
                              height : Int) extends Event {

  override def apply(GUI : GUIinterface) =
    GUI.drawRectangle(treeId,x,y,width,height)
}
