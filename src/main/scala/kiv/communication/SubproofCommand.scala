/*
 * Subtype of CosiCommand with no members, so it adds only a type tag.
 */
package kiv.communication

trait SubproofCommand extends CosiCommand
