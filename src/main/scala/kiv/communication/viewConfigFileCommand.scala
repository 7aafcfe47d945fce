/*
 * Parameterless command whose apply forwards to the given KIVInterface's viewConfigFile and
 * returns that result.
 */
package kiv.communication

case class viewConfigFileCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewConfigFile()
}
