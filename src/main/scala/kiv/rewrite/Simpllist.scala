package kiv.rewrite

import kiv.expr._
import kiv.simplifier._
import kiv.util.Basicfuns.orl
import kiv.util.KivType

/**
 * The simplifier rules of a specification: the AC laws (acili) and the rewrite rules generated
 * from the sequents with simplifier features (simpseqs), indexed by the head symbol of their left
 * side.
 */
case class Simpllist(acili: ACIList, rwrules: Map[String, List[Predsimpl]], simpseqs: List[SeqWithFeatures])
    extends KivType with GenerateRulesSimpllist {

  def acilist: ACIList = acili

  def isEmpty: Boolean = rwrules.isEmpty

  /** All rewrite rules. */
  def allrules: List[Predsimpl] = rwrules.values.flatten.toList

  /** The rules whose left side has the head symbol of term. */
  def rules_for(term: Expr): List[Predsimpl] = rwrules.getOrElse(Simpllist.headkey(term), Nil)

  /** Installs this rule set for Rewriting (and its AC laws for matching). */
  def maybe_install_rewrite_functions = { InstallCode.maybe_install_rewrite_functions(this); true }

  /**
   * Adds the rules of the sequents. Returns the extended rule set and the sequents that gave no
   * rule. With destrp false the rules are added to a copy; the rule set is immutable, so both give
   * a new Simpllist.
   */
  def generate_simplifierrules_h(destrp: Boolean, seqfs: List[SeqWithFeatures]): (Simpllist, List[SeqWithFeatures]) =
    seqfs.foldLeft((this, List[SeqWithFeatures]())) { case ((simpl, bogus), seqf) =>
      val rules = Simpllist.make_rules(seqf)
      if (rules.isEmpty) (simpl, bogus :+ seqf)
      else (simpl.add_rules(rules, seqf), bogus)
    }

  private def add_rules(rules: List[Predsimpl], seqf: SeqWithFeatures): Simpllist = {
    val newrw = rules.foldLeft(rwrules) { (m, ru) =>
      val key = Simpllist.headkey(ru.predcomplexfma)
      m + (key -> (m.getOrElse(key, Nil) :+ ru))
    }
    Simpllist(acili, newrw, simpseqs :+ seqf)
  }

  /**
   * Removes the rules of the given sequents. Returns the reduced rule set and the sequents that
   * had no rule in it.
   */
  def delete_simplifierrules(seqfs: List[SeqWithFeatures]): (Simpllist, List[SeqWithFeatures]) =
    seqfs.foldLeft((this, List[SeqWithFeatures]())) { case ((simpl, bogus), seqf) =>
      if (!simpl.simpseqs.contains(seqf)) (simpl, bogus :+ seqf)
      else {
        val newrw = simpl.rwrules.map { case (k, rus) => (k, rus.filterNot(_.csimprule.thecsimpseq == seqf.seq)) }.filter(_._2.nonEmpty)
        (Simpllist(simpl.acili, newrw, simpl.simpseqs.filterNot(_ == seqf)), bogus)
      }
    }

  /**
   * Deletes the rules of todelseqs, then adds those of toaddseqs and of newsimpseqs. Returns the new
   * rule set, the sequents that could not be added and those that could not be deleted.
   */
  def regenerate_simplifierrules(toaddseqs: List[SeqWithFeatures], todelseqs: List[SeqWithFeatures],
                                 newsimpseqs: List[SeqWithFeatures]): (Simpllist, List[SeqWithFeatures], List[SeqWithFeatures]) = {
    val (deleted, bogusdel) = delete_simplifierrules(todelseqs)
    val (added, bogusadd) = deleted.generate_simplifierrules_h(false, toaddseqs ::: newsimpseqs)
    (added, bogusadd, bogusdel)
  }
}

object Simpllist {
  private val null_acili = ACIList(Nil, Nil, Nil)

  def null_acilist(): ACIList = null_acili

  val null_simpllist: Simpllist = Simpllist(null_acili, Map(), Nil)

  /**
   * Index key of a term: the symbol of its head operation; variables and other heads get a key
   * of their own kind.
   */
  def headkey(term: Expr): String = term match {
    case InstOp(op, _) => "op:" + op.opsym.name
    case Ap(InstOp(op, _), _) => "op:" + op.opsym.name
    case Ap(_, args) => "ap:" + args.length
    case _: Xov => "var"
    case _ => "other:" + term.getClass.getSimpleName
  }

  /**
   * The rewrite rules of a sequent with simplifier features, one per simplifier feature. The
   * first succedent formula (after an optional implication, whose premise conjuncts join the
   * antecedent as conditions) gives the rule: an equation or equivalence rewrites its left side to
   * its right side, a negation rewrites its formula to false, any other formula to true. No rule
   * is made if the left side is a variable or the right side or a condition has variables that the
   * left side does not determine.
   */
  def make_rules(seqf: SeqWithFeatures): List[Predsimpl] = orl({
    val seq = seqf.seq
    val feats = seqf.features.filter(SeqWithFeatures.allsimpfeatures.contains)
    if (seq.suc.length != 1 || feats.isEmpty) Nil
    else {
      val phi0 = seq.suc.head
      val (conds1, phi) = if (phi0.impp) (phi0.fma1.split_conjunction, phi0.fma2) else (Nil, phi0)
      val conds = seq.ant ::: conds1
      val (lhs, rhs) =
        if (phi.eqp) (phi.term1, phi.term2)
        else if (phi.equivp) (phi.fma1, phi.fma2)
        else if (phi.negp) (phi.fma, kiv.signature.GlobalSig.false_op)
        else (phi, kiv.signature.GlobalSig.true_op)
      val lhsvars = lhs.free
      val extravars = seq.free.filterNot(lhsvars.contains)
      if (lhs.xovp || rhs.free.exists(v => !lhsvars.contains(v))) Nil
      else feats.map(f =>
        Predsimpl(SideConds.from(conds), conds, lhs, rhs, false, Nil, seq.free, seq.free,
          Csimpseqwithfeature(seq, f), extravars, extravars.nonEmpty, None, None))
    }
  }, Nil)
}

