/*
 * Carries colored text at a position; apply passes all five fields unchanged to
 * GUIinterface.drawString.
 */
package kiv.communication

case class DrawStringEvent(id : Int,
                           x : Int,
                           y : Int,
                           color : String,
                           text : String) extends Event {

  override def apply(GUI : GUIinterface) =
    GUI.drawString(id, x, y, color, text)

}
