/*
 * A command that passes a subproof id and an optional tree path to the interface's PruneTree.
 */
package kiv.communication

import kiv.proof.Treepath

/**
 * Prunes the given subproof.
 */
case class PruneTreeCommand(id: Int, path: Option[Treepath]) extends Command with CosiCommand with SubproofCommand {
    /**
     * If only an id is given, the path is None.
     */
    def this(id: Int) = this(id, None);
    def apply(kiv: KIVInterface): KIVInterface = kiv.PruneTree(id, path);
}
