/*
 * Bundles a one-choice dialog's items, label, title and buttons, and passes them unchanged to
 * GUIinterface.OneChoice.
 */
package kiv.communication

case class OneChoiceDialogEvent(items: List[String], label: String, title: String, buttons: List[String]) extends Event { override def apply(GUI: GUIinterface) = GUI.OneChoice(items, label, title, buttons) }
