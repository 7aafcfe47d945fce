/*
 * Holds the heunames list and, when applied, hands it directly to WriteHeuristicsFile, returning
 * the resulting interface.
 */
package kiv.communication

case class WriteHeuristicsFileCommand(heunames: List[String]) extends Command with CosiCommand with SubproofCommand {
    def apply(kiv: KIVInterface): KIVInterface = kiv.WriteHeuristicsFile(heunames)
  }
