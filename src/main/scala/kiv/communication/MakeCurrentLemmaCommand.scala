/*
 * An argument-free command whose apply delegates to KIVInterface.MakeCurrentLemma and returns its
 * result.
 */
package kiv.communication

      case class MakeCurrentLemmaCommand() extends Command with CosiCommand{
        override def apply(kiv : KIVInterface) = kiv.MakeCurrentLemma()
      }
