/*
 * Command whose apply returns the KIVInterface after it shows its options dialog.
 */
package kiv.communication

case class ShowOptionsDialogCommand() extends Command with CosiCommand {
def apply(kiv: KIVInterface): KIVInterface = kiv.showOptionsDialog()
}
