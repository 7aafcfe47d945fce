package kiv.rule

import kiv.expr._
import kiv.proof.{Fmainfo, Fmainfo0, Goalinfo, Seq}
import kiv.signature.DefNewSig
import kiv.simplifier.StructseqWithFmainfos

/**
 * The normalization of a main goal (see DLNormalize): the propositional structure that needs no
 * case split is taken apart (conjunctions in the antecedent, disjunctions and implications in the
 * succedent, negations move to the other side), true in the antecedent and false in the succedent
 * are dropped; with el_quantp also existential quantifiers in the antecedent and universal ones in
 * the succedent are dropped (renaming the variables where they clash with the goal; with
 * preferseqvarsp the variables keep their names when possible); with evalp equations t = t are
 * evaluated. The formulas are sorted into equations, predicates, program formulas and others, each
 * with its formula info (parts of a formula get derived identifiers). The induction hypothesis
 * stays the last antecedent formula. None when the goal is closed (false in the antecedent, true
 * in the succedent, a formula on both sides), unless donotclosep.
 */
trait DLNormalizeSeq {
  self : Seq =>

  def seqToStructseqWithFmainfos(ginfo : Goalinfo, donotclosep : Boolean = false, el_quantp : Boolean = false,
                                 evalp : Boolean = false, preferseqvarsp : Boolean = true) : Option[StructseqWithFmainfos] = {
    def infos(fis : List[Fmainfo0], n : Int, antp : Boolean) : List[Fmainfo0] =
      fis.take(n) ::: List.fill(math.max(0, n - fis.length))(Fmainfo.default_fmainfo(antp))
    val antfis = ant.zip(infos(ginfo.antfmainfos, ant.length, true))
    val sucfis = suc.zip(infos(ginfo.sucfmainfos, suc.length, false))
    val (antwork0, indhyp) =
      if (ginfo.indhypp && antfis.nonEmpty) (antfis.init, List(antfis.last)) else (antfis, Nil)

    var usedvars : List[Xov] = self.allvars
    var closed = false
    var antdone : List[(Expr, Fmainfo0)] = Nil
    var sucdone : List[(Expr, Fmainfo0)] = Nil
    var antwork = antwork0
    var sucwork = sucfis

    def rename(vl : List[Xov], body : Expr, rest : List[Expr]) : Expr = {
      val restfree = rest.flatMap(_.free)
      val clash = vl.filter(v => !preferseqvarsp || restfree.contains(v))
      val newvs = clash.map { v =>
        val nv = DefNewSig.newxov(v.xovsym.name, v.typ, v.flexiblep, usedvars, usedvars, true, false)
        usedvars = nv :: usedvars
        nv
      }
      if (clash.isEmpty) body else body.subst(clash, newvs, true, false)
    }
    def others : List[Expr] = (antwork ::: sucwork ::: antdone ::: sucdone ::: indhyp).map(_._1)

    while (antwork.nonEmpty || sucwork.nonEmpty) {
      if (antwork.nonEmpty) {
        val (phi, fi) = antwork.head
        antwork = antwork.tail
        if (phi.truep) ()
        else if (phi.falsep) { closed = true; if (donotclosep) antdone = (phi, fi) :: antdone }
        else if (phi.negp) sucwork = (phi.fma, fi.flip) :: sucwork
        else if (phi.conp) antwork = (phi.fma1, fi.inc_fmainfoid(1)) :: (phi.fma2, fi.inc_fmainfoid(2)) :: antwork
        else if (el_quantp && phi.exp) antwork = (rename(phi.vl, phi.fma, others), fi) :: antwork
        else if (evalp && phi.eqp && phi.term1 == phi.term2) ()
        else antdone = (phi, fi) :: antdone
      } else {
        val (phi, fi) = sucwork.head
        sucwork = sucwork.tail
        if (phi.falsep) ()
        else if (phi.truep || (evalp && phi.eqp && phi.term1 == phi.term2)) {
          closed = true; if (donotclosep) sucdone = (phi, fi) :: sucdone }
        else if (phi.negp) antwork = (phi.fma, fi.flip) :: antwork
        else if (phi.disp) sucwork = (phi.fma1, fi.inc_fmainfoid(1)) :: (phi.fma2, fi.inc_fmainfoid(2)) :: sucwork
        else if (phi.impp) {
          antwork = (phi.fma1, fi.inc_fmainfoid(1).flip) :: antwork
          sucwork = (phi.fma2, fi.inc_fmainfoid(2)) :: sucwork
        }
        else if (el_quantp && phi.allp) sucwork = (rename(phi.vl, phi.fma, others), fi) :: sucwork
        else sucdone = (phi, fi) :: sucdone
      }
    }
    val antlist = antdone.reverse
    val suclist = sucdone.reverse
    if (antlist.exists(a => suclist.exists(_._1 == a._1))) closed = true
    if (closed && !donotclosep) None
    else {
      def dlp(phi : Expr) : Boolean = phi.WPFmap || phi.RGFmap || !phi.plfmap
      def split(l : List[(Expr, Fmainfo0)]) = {
        val (dls, rest1) = l.partition(p => dlp(p._1))
        val (eqs, rest2) = rest1.partition(_._1.eqp)
        val (preds, rest3) = rest2.partition(_._1.predp)
        (eqs, preds, rest3, dls)
      }
      val (anteqs, antpreds, antothers, antdls) = split(antlist)
      val (suceqs, sucpreds, sucothers, sucdls) = split(suclist)
      Some(StructseqWithFmainfos(anteqs, antpreds, antothers, antdls ::: indhyp, suceqs, sucpreds, sucothers, sucdls))
    }
  }
}
