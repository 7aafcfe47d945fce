/*
 * A command case class with no fields that mixes in ConfirmCommand.
 */
package kiv.communication

case class ConfirmYesCommand() extends Command with ConfirmCommand
