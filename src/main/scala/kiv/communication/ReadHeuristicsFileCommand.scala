/*
 * Argument-free command, also a SubproofCommand, whose apply just calls
 * KIVInterface.ReadHeuristicsFile.
 */
package kiv.communication

case class ReadHeuristicsFileCommand() extends CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.ReadHeuristicsFile
}
