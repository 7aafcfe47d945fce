/*
 * Command that asks a KIVInterface to delete simplifier rules; the no-argument constructor leaves
 * the names as None.
 */
package kiv.communication

case class DeleteSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {
def this() = this(None)
def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteSimplifierRules(names)
}
