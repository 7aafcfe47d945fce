/*
 * Waitable command holding optional (String, Int) pairs together with one String.
 */
package kiv.communication

case class MoreChoicesDialogCommand(items : Option[(List[(String, Int)], String)]) extends Command with WaitableCommand
