package kiv.communication

import kiv.fileio.file

/**
  * Opens a proof in the editor.
  * @param name Name of the proof to open.
  */
case class  ChangeProofCommand(name : String)  extends Command with CosiCommand {
  /**
   * This is the only command here that never calls a KIVInterface method.
   */
  def apply(kiv : KIVInterface) = {
    file.openEditor(name)
    // Returns kiv itself, so the result is always the argument.
    kiv
  }
}
