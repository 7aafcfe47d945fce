package kiv.communication

/**
 * Sent when the user has acknowledged
 * an error message.
 *
 */
case class ErrorOkCommand() extends Command with WaitableCommand
