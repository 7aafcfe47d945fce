/*
 * Compiles a proof-tree pattern into a function that builds a Tree from a match, recursing into
 * subtree patterns through the list helper in CompApplyPatmatch. Each case builds its
 * sub-compilers before returning a closure, so the pattern is walked once per compilation rather
 * than once per match. The two methods mirror each other case by case. The second one differs only
 * in taking the conclusion sequent as an argument instead of instantiating it. Its PatSeq case
 * needs no compilation at all.
 */
package kiv.mvmatch

import kiv.proof._
import Mv._

trait CompApplyPatMatchPatTree { this: PatTree =>
    //comp_apply_patmatch_tree instantiates the whole tree pattern,
    //comp_apply_patmatch_butconcl takes the conclusion as given.
    def comp_apply_patmatch_tree: MVMatch => Tree = {
        val self = this;
        self match{
          // A bare sequent pattern is a leaf, and its instantiated sequent serves as the whole
          // tree.
          case i:PatSeq => i.comp_apply_patmatch;
          case i:PatTtree =>
              val (concl,subtr,valttree,comment) = (i.concl,i.subtr,i.patvalttree,i.comment);
              // Subtrees recurse through comp_apply_patmatch_tree, and the list helper keeps their
              // order.
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree );
              // The validation of a PatTtree is itself a tree pattern, instantiated by the same
              // recursion as the subtrees.
              val subst_f2 = valttree.comp_apply_patmatch_tree;
              val subst_f3 = concl.comp_apply_patmatch;
              ((mat:MVMatch) => { val (subtr1,val1,theconcl1) = (subst_f1(mat),subst_f2(mat),subst_f3(mat));
                                 TreeConstrs.mkttree(theconcl1,subtr1,val1,comment);});
          case i:PatBtree =>
              val (concl,subtr,valbtree,comment) = (i.concl,i.subtr,i.patvalbtree,i.comment);
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree );
              val subst_f2 = concl.comp_apply_patmatch;
              ((subst:MVMatch) => { val (subtr1,theconcl1) = (subst_f1(subst),subst_f2(subst));
                                 // valbtree is passed to mkbtree exactly as stored in the pattern;
                                 // it is not instantiated under the match.
                                 TreeConstrs.mkbtree(theconcl1,subtr1,valbtree,comment);});
          case i:PatVtree =>
              val (concl,subtr,comment) = (i.concl,i.subtr,i.comment);
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree );
              val subst_f2 = concl.comp_apply_patmatch;
              ((subst:MVMatch) => { val (subtr1,theconcl1) = (subst_f1(subst),subst_f2(subst));
                                 // A PatVtree carries no validation, so only the conclusion and
                                 // the subtrees are instantiated.
                                 TreeConstrs.mkvtree(theconcl1,subtr1,comment);});
         }
    }

    /**
     * Returns a two-argument function taking the match and an already built conclusion sequent,
     * which replaces the pattern's own conclusion.
     */
    def comp_apply_patmatch_butconcl: (MVMatch,Seq) => Tree = {
        val self = this;
        self match{
          // For a bare sequent pattern the given conclusion co is returned, and the match is
          // ignored.
          case i:PatSeq => ((mat:MVMatch,co:Seq) => co);
          case i:PatTtree =>
              val (subtr,valttree,comment) = (i.subtr,i.patvalttree,i.comment);
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree );
              val subst_f2 = valttree.comp_apply_patmatch_tree;
              ((mat:MVMatch,co:Seq) => { val (subtr1,val1) = (subst_f1(mat),subst_f2(mat));
                                 // co stands in place of the conclusion, while the subtrees and
                                 // the validation tree are still instantiated from the match.
                                 TreeConstrs.mkttree(co,subtr1,val1,comment);});
          case i:PatBtree =>
              val (subtr,valbtree,comment) = (i.subtr,i.patvalbtree,i.comment);
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree );
              ((subst:MVMatch,co:Seq) => { val subtr1 = subst_f1(subst);
                                 TreeConstrs.mkbtree(co,subtr1,valbtree,comment);});
          case i:PatVtree =>
              val (subtr,comment) = (i.subtr,i.comment);
              val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree );
              ((subst:MVMatch,co:Seq) => { val subtr1 = subst_f1(subst);
                                 TreeConstrs.mkvtree(co,subtr1,comment);});
          }
    }
}
