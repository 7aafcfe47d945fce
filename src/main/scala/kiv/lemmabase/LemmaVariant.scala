package kiv.lemmabase

import kiv.expr.{Ap, Expr, Xov}
import kiv.expr.FormulaFct.{mk_conjunction, mk_disjunction}
import kiv.expr.FormulaPattern.{Eq, Imp, Neg}
import kiv.instantiation.Unify
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.DefNewSig
import kiv.spec.Theorem
import kiv.util.{Basicfuns, KivType}

/**
 * The kind of a lemma variant: the theorems generated from an axiom or theorem for other uses.
 */
sealed abstract class LemmaVariantType extends KivType {
  /** the name of the kind in messages */
  def defaultName: String
  /** true if variants of this kind can be generated from the sequent */
  def checkSeq(seq: Seq): Boolean
  /** the sequents of the variants */
  def variantSeqs(seq: Seq): List[Seq]

  /** the formula of a first-order sequent: ant -> suc */
  protected def seqfma(seq: Seq): Expr =
    if (seq.ant.isEmpty) mk_disjunction(seq.suc) else Imp(mk_conjunction(seq.ant), mk_disjunction(seq.suc))

  /** a clause as a sequent: the negated literals go to the antecedent, the others to the succedent */
  protected def clauseseq(clause: Expr): Seq = {
    val lits = clause.split_disjunction
    mkseq(lits.collect { case Neg(a) => a }, lits.filter(l => !l.negp))
  }

  protected def firstorderp(seq: Seq): Boolean = (seq.ant ::: seq.suc).forall(_.noprogp)
}

/** the clauses of the conjunctive normal form of the lemma (the outer universal quantifiers dropped) */
case object CNFVariant extends LemmaVariantType {
  def defaultName: String = "CNF"
  def checkSeq(seq: Seq): Boolean = firstorderp(seq)
  def variantSeqs(seq: Seq): List[Seq] = seqfma(seq).cnf.split_conjunction.map(clauseseq)
}

/**
 * The clauses of the conjunctive normal form, where the fixed variables stay as they are: a
 * quantifier over one of them cannot be dropped (and then no variant can be generated).
 */
case class ReduceVariant(fixedVars: List[Xov]) extends LemmaVariantType {
  def defaultName: String = "reduce"
  def checkSeq(seq: Seq): Boolean =
    firstorderp(seq) && (try { seqfma(seq).cnf(fixedVars); true } catch { case kiv.util.Failure => false })
  def variantSeqs(seq: Seq): List[Seq] = seqfma(seq).cnf(fixedVars).split_conjunction.map(clauseseq)
}

/**
 * The critical pairs of a rewrite rule |- l = r with itself: where a proper subterm of l (no
 * variable) unifies with the left side of a renamed copy l' = r', the two ways of rewriting the
 * instance of l give the equation σ(r) = σ(l[r']).
 */
case object CriticalPairVariant extends LemmaVariantType {
  def defaultName: String = "critical pair"

  def checkSeq(seq: Seq): Boolean = seq.ant.isEmpty && seq.suc.length == 1 && firstorderp(seq) &&
    (seq.suc.head match { case Eq(_, _) => true; case _ => false })

  /** the proper subterms of t that are applications, each with the function rebuilding t around a replacement */
  private def contexts(t: Expr): List[(Expr, Expr => Expr)] = t match {
    case Ap(f, args) =>
      args.indices.toList.flatMap(i => {
        val rebuild = (e: Expr) => Ap(f, args.updated(i, e)): Expr
        val sub = args(i)
        val here = if (sub.app) List((sub, rebuild)) else Nil
        here ::: contexts(sub).map { case (s, ctx) => (s, (e: Expr) => rebuild(ctx(e))) }
      })
    case _ => Nil
  }

  def variantSeqs(seq: Seq): List[Seq] = seq.suc.head match {
    case Eq(l, r) =>
      val vars = seq.free
      val newvars = DefNewSig.new_xov_list(vars, Nil, vars, true)
      val l1 = l.replace(vars, newvars, true)
      val r1 = r.replace(vars, newvars, true)
      contexts(l).flatMap { case (sub, ctx) =>
        val optsubst = try Some(Unify.unify(sub, l1, vars ::: newvars)) catch { case kiv.util.Failure => None }
        optsubst.toList.flatMap(subst => {
          val (sv, st) = subst.unzip
          val left = r.subst(sv, st, true, false)
          val right = ctx(r1).subst(sv, st, true, false)
          if (left == right) Nil else List(mkseq(Nil, List(Eq(left, right))))
        })
      }
    case _ => Nil
  }
}

/**
 * A lemma variant requested for the theorem origLemmaName: its kind, its name and the 'used for'
 * flags of the generated theorems.
 */
case class LemmaVariant(variantTyp: LemmaVariantType, variantName: String, variantFlags: List[String],
                        origLemmaName: Option[String]) extends KivType {

  def checkSeq(seq: Seq): Boolean = variantTyp.checkSeq(seq)

  /** the theorems of the variants of the sequent, named variantName (numbered if there are several) */
  def generateVariants(seq: Seq): List[Theorem] = {
    val seqs = variantTyp.variantSeqs(seq)
    if (seqs.isEmpty) Basicfuns.print_error_anyfail("No " + variantTyp.defaultName + " variants can be generated for " +
                                                    origLemmaName.getOrElse(variantName))
    if (seqs.length == 1) List(Theorem(variantName, seqs.head, variantFlags, ""))
    else seqs.zipWithIndex.map { case (s, i) => Theorem(variantName + "-" + (i + 1), s, variantFlags, "") }
  }
}
