/*
 * Bundles a proof tree, its proof info, an id, a name, flags and a version string.
 */
package kiv.proof

import kiv.util.KivType

case class Treewininfo(treewinid : Int,
		       treewinkeepp : Boolean,
		       treewintree : Tree, 
		       treewininfo : Proofinfo,
		       treewinname : String,
		       treewinversionp : Boolean,
		       treewinversion : String) extends KivType
