/*
 * Command forwarding a lemma name and feature set, converted to a list, to SetTheoremFeatures.
 */
package kiv.communication

case class SetTheoremFeaturesCommand(lemname: String, features: Set[String]) extends Command with CosiCommand {
   def apply(kiv: KIVInterface) = kiv.SetTheoremFeatures(lemname, features.toList)
}
