/*
 * Command that asks a KIVInterface to add simplifier rules, passing the optional names unchanged.
 */
package kiv.communication

case class AddSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {
def this() = this(None)
def apply(kiv: KIVInterface): KIVInterface = kiv.AddSimplifierRules(names)
}
