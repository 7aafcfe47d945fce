package kiv.expr

import kiv.instantiation.Substlist
import kiv.proof.Seq
import kiv.util.Primitive._

/* Test functions yielding a Boolean value */

object TestsFct {

  /* Tests */

  def substitution_equal(su1: Substlist, su2: Substlist): Boolean =
    // Identical substitutions return at once; otherwise the (variable, term) pairs are compared
    // with set_equal.
    su1 == su2 ||
      (if (!set_equal(Map2((x: Xov, y: Expr) => (x, y), su1.suvarlist, su1.sutermlist),
        Map2((x: Xov, y: Expr) => (x, y), su2.suvarlist, su2.sutermlist))) false else true)

  /* sequents

     A sequent is represented by a record, consisting of an antecedent and a
     succedent (both formula lists) */

  /* seq_equal (seq1,seq2): both sequents equal */
  def seq_equal(seq1: Seq, seq2: Seq): Boolean =
    // The cheap length checks run before the list differences are computed.
    seq1.ant.length == seq2.ant.length && seq1.suc.length == seq2.suc.length &&
      detdifference(seq1.ant, seq2.ant).isEmpty && detdifference(seq1.suc, seq2.suc).isEmpty

  /* seq_subset (seq1,seq2): seq1 \subseteq seq2 */
  def seq_subset(seq1: Seq, seq2: Seq): Boolean =
    detdifference(seq1.ant, seq2.ant).isEmpty && detdifference(seq1.suc, seq2.suc).isEmpty

}
