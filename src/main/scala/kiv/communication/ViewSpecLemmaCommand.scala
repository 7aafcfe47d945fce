/*
 * Bundles lemma, spec and instance names, passing them in that order to
 * KIVInterface.ViewSpecLemma.
 */
package kiv.communication

      case class ViewSpecLemmaCommand(lemname: String,specname: String,instname: String) extends Command with CosiCommand{
        override def apply(kiv : KIVInterface) = kiv.ViewSpecLemma(lemname, specname, instname)
      }
