/*
 * Wraps lemma, spec and instance names into a command that forwards them to
 * KIVInterface.ApplyHotLemma.
 */
package kiv.communication

      case class ApplyHotLemmaCommand(lemname: String,specname: String,instname: String) extends Command with CosiCommand{
        override def apply(kiv : KIVInterface) = kiv.ApplyHotLemma(lemname, specname, instname)
      }
