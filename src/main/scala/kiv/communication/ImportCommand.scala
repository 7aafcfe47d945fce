/*
 * A command that passes its optional directory-and-list argument unchanged to Import.
 */
package kiv.communication

case class ImportCommand(dir_sels: Option[(String,List[String])]) extends Command with CosiCommand {
  /**
   * The no-argument constructor yields None, so Import receives no selection.
   */
  def this() = this(None)
    def apply(kiv: KIVInterface) = kiv.Import(dir_sels)
}
