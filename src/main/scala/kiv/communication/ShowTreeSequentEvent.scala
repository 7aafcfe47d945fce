/*
 * Event whose apply passes label, tree id, comment and sequent to the GUI's showTreeSequent.
 */
package kiv.communication

case class ShowTreeSequentEvent(label:String,treeId:Int,comment:String,seq:Sequent) extends Event{
  override def apply(GUI:GUIinterface) = GUI.showTreeSequent(label,treeId,comment,seq)
}
