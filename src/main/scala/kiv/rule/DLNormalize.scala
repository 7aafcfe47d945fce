/*
 * Rebuilds a proof tree so that its open premises are normalized by turning each main-goal sequent
 * into a structured sequent and back. dl_simplify_tree and dl_simplify_tree_from both delegate to
 * dl_simplify_tree_h. That method leaves earlier premises alone, runs dl_simp_seq on the rest
 * paired with their goal infos, and puts the results under the original conclusion. rotate_1_to_n
 * is a small list helper.
 */
package kiv.rule

import kiv.util.Typeerror
import kiv.util.ListFct
import kiv.kivstate.Options
import kiv.util.Primitive._
import kiv.simplifier.{Csimprule, Datasimpstuff}
import kiv.proof.{Seq, Goalinfo, Maingoaltype, Text}
import kiv.proof.Tree
import kiv.proof.{TreeConstrs}

object DLNormalize {

  /* Moves the head of li to position n (unchanged for n = 0). */
  def rotate_1_to_n[A](li : List[A], n : Int) : List[A] =
    if (n == 0) li
    else ListFct.insert_element(n, li.head, li.tail)

  def dl_simp_seq(seq : Seq, ginfo : Goalinfo, el_quantp : Boolean,
                  donotclosep : Boolean = false,
                  preferseqvarsp : Boolean = true) : List[(Seq, Goalinfo)] = {
    // Only main goals are converted; any other goal type comes back as its single unchanged pair.
    ginfo.goaltype match {
      case Maingoaltype =>
        val okstrseq = seq.seqToStructseqWithFmainfos (ginfo, donotclosep=donotclosep,
          el_quantp = el_quantp, evalp=false, preferseqvarsp=preferseqvarsp)
        val newprems : List[(Seq, Goalinfo)] =
          okstrseq match {
            // A failed conversion yields no premise, so the goal is dropped from the rebuilt tree.
            case None => Nil
            case Some(strseq) =>
              List(strseq.toSeqAndGoalinfo(ginfo, negate = false))
          }
        newprems
      case _ => List((seq, ginfo))
      }
  }

  /* Simplify the premisses of tree from premisse premnr on. */
  def dl_simplify_tree_h(tree : Tree, open_seq_infos : List[Goalinfo],
                         simpstuff : Datasimpstuff, premnr : Int,
                         complete_seq_infos : List[Goalinfo],
                         used_fmas : List[Csimprule],
                         opts : Options) :
   (Tree, List[Csimprule], List[Goalinfo]) = {
    // Premises before premnr are kept as they are; e.g. premnr 3 on five premises keeps two and
    // simplifies three, so open_seq_infos must then hold three infos.
    val (lemprems, relevantprems) = tree.prems.splitAt(premnr-1)
    if(open_seq_infos.length != relevantprems.length)
      throw Typeerror(List("Internal error: Lengths differ in dl_simplify_tree_h"))
    val new_prems_ginfos =
      FlatMap2((x : Seq, gi : Goalinfo) =>
               dl_simp_seq(x, gi,
                           el_quantp = false),
               relevantprems, open_seq_infos)
    (TreeConstrs.mkvtree(tree.concl_2,
     lemprems ::: fsts(new_prems_ginfos), Text("dl_simplify")),
     List(), complete_seq_infos ::: snds(new_prems_ginfos))
  }

  def dl_simplify_tree(tree : Tree,
                       open_seq_infos : List[Goalinfo],
                       simpstuff : Datasimpstuff, opts : Options) : (Tree, List[Csimprule], List[Goalinfo]) =
    dl_simplify_tree_h(tree, open_seq_infos,
     simpstuff, 1, List(), List(), opts)

  def dl_simplify_tree_from(startprem : Int, doneinfos : List[Goalinfo],
                            tree : Tree,
                            open_seq_infos : List[Goalinfo],
                            simpstuff : Datasimpstuff, opts : Options) : (Tree, List[Csimprule], List[Goalinfo]) =
    dl_simplify_tree_h(tree, open_seq_infos,
     simpstuff, startprem, doneinfos, List(), opts)

}
