package kiv.communication

/**
 * Sent when the user cancels
 * a confirmation popup.
 *
 */
case class ConfirmCancelCommand() extends Command with ConfirmCommand
