/*
 * Command that applies a list of Booloption settings through setOptions, returning the updated
 * KIVInterface.
 */
package kiv.communication

import kiv.kivstate.Booloption

case class OptionsCommand(options: List[Booloption]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.setOptions(options)
}
