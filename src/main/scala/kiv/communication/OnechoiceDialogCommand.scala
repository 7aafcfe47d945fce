/*
 * Waitable command holding an optional single (String, Int) pair plus a String.
 */
package kiv.communication

case class OnechoiceDialogCommand(itemPosition : Option[((String, Int), String)]) extends Command with WaitableCommand
