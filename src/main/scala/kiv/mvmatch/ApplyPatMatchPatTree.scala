/*
 * Rebuilds proof trees from tree patterns and a match, recursing into the subtrees.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.proof._

/**
 * Interpreted instantiation of tree patterns: conclusion, subtrees and validation are
 * instantiated, comments are kept.
 */
trait ApplyPatMatchPatTree { self: PatTree =>
  def apply_patmatch(mt: MVMatch): Tree = apply_patmatch_tree(mt)

  def apply_patmatch_tree(mt: MVMatch): Tree = this match {
    // Sequent patterns are delegated, so they use the sequent override.
    case patseq: PatSeq => patseq.apply_patmatch(mt)
    case PatTtree(concl, subtr, valttree, comment, _) =>
      TreeConstrs.mkttree(concl.apply_patmatch(mt), subtr.map(_.apply_patmatch_tree(mt)), valttree.apply_patmatch_tree(mt), comment)
    case PatBtree(concl, subtr, valbtree, comment, _) =>
      // For a Btree the validation is passed on unchanged; only the validation tree of a Ttree is
      // instantiated.
      TreeConstrs.mkbtree(concl.apply_patmatch(mt), subtr.map(_.apply_patmatch_tree(mt)), valbtree, comment)
    case PatVtree(concl, subtr, comment, _) =>
      TreeConstrs.mkvtree(concl.apply_patmatch(mt), subtr.map(_.apply_patmatch_tree(mt)), comment)
  }
}
