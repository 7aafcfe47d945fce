/*
 * Event that, when applied to a GUI interface, passes every field unchanged and in order to
 * showNewsequent.
 */
package kiv.communication

case class ShowNewSequentEvent(label:String,treeId:Int,textColorName:String,seq:Sequent,comment:String,goalID:Int,goalIDx:Int, goalIDy:Int) extends Event{
  override def apply(GUI:GUIinterface) = GUI.showNewsequent(label,treeId, textColorName, seq,comment,goalID,goalIDx,goalIDy)
}
