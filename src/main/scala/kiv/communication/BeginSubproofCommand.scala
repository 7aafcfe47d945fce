/*
 * Wraps a sequent and a command list; applying it passes both to the interface's BeginSubproof and
 * returns the result.
 */
package kiv.communication

import kiv.proof.Seq

case class BeginSubproofCommand( seq : Seq, commandlist : List[CosiCommand]) extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv : KIVInterface) : KIVInterface = kiv.BeginSubproof(seq,commandlist)
}
