/*
 * Command that exports a proof; the string constructor wraps the name in Some, and the no-argument
 * one gives None.
 */
package kiv.communication

case class ExportProofCommand(name: Option[String]) extends Command with CosiCommand {
def this() = this(None)
def this(name: String) = this(Some(name))
def apply(kiv: KIVInterface): KIVInterface = kiv.ExportProof(name)
}
