package kiv.communication

/**
 * Sent when the user chooses "No"
 * in a confirmation popup.
 *
 */
case class ConfirmNoCommand() extends Command with ConfirmCommand
