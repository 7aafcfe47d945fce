/*
 * Adds no members; its only effect is tagging commands as WaitableCommand subtypes.
 */
package kiv.communication

trait ConfirmCommand extends WaitableCommand
