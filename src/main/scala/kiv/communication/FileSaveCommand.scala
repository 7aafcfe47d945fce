/*
 * An argument-free command whose apply just calls FileSave on the given KIVInterface.
 */
package kiv.communication

      case class FileSaveCommand() extends Command with CosiCommand{
        override def apply(kiv : KIVInterface) = kiv.FileSave()
      }
