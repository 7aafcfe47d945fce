/*
 * Command subtype with no members, extended here by ConfirmCommand as a type tag.
 */
package kiv.communication

trait WaitableCommand extends Command
