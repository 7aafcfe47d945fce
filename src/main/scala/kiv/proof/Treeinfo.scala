/*
 * Pairs a proof tree with a list of goal information.
 */
package kiv.proof

import kiv.util._

case class Treeinfo(treeinfotree : Tree,
		    treeinfoinfos : List[Goalinfo]) extends KivType
