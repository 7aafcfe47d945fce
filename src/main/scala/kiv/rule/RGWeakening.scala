/*
 * Weakens a rely-guarantee goal whose first succedent formula is an Rgbox0 or Rgdia0 by replacing
 * some antecedent formulas with true. A Remover is built from that formula's rely and gets rid of
 * antecedent formulas in two passes: first by rely predicate, then by variable connectivity. check
 * accepts the goal only when this weakening changes the sequent, and noninteractiveApply repeats
 * it to build a one-premise tree. Both apply methods route through noninteractiveApply.
 */
package kiv.rule

import kiv.util.{MultiGraph, DefaultEdge}
import kiv.util.ScalaExtensions._
import kiv.expr.{Expr, Op, Ap, InstOp, Xov, Rgbox0, Rgdia0}
import kiv.proof.Tree
import kiv.signature.GlobalSig
import kiv.proof.TreeConstrs._
import kiv.kivstate.Devinfo
import kiv.proof.Seq
import kiv.util.Primitive._
import kiv.proof.Goalinfo
import kiv.proof.Maingoaltype

object RgWeakeningRule extends Rule("rg weakening", Set(Maingoaltype)) {
  /**
    * Generic functionality to remove predicates from rely conditions. Some nasty hacking in the predicate computation
    *  but seemingly necessary to avoid touching predefined fmas such as _=_
    */
  class Remover(val rely: Expr)  {

    private def predicatesOf(e: Expr): List[Op] = {
      // Only conjuncts that mention both primed and doubly primed variables contribute; a conjunct
      // with just primed variables yields no predicate.
      val conjuncts = e.split_conjunction filter (fma => fma.primedvars.nonEmpty && fma.dprimedvars.nonEmpty)
      val ops = conjuncts.filterType[Ap].map(_.fct).filterType[InstOp].map(_.rawop()).filterType[Op]
      ops filterNot(GlobalSig.is_predef_op)
    }

    /**
     * Computed once per Remover, so one instance serves both canWeaken and weaken for the same
     * rely.
     */
    private val predicates : List[Op] = predicatesOf(rely)

    def weaken(seq: Seq) : (Seq, List[Fmapos]) = {

      // Precondition: the succedent is non-empty and its head is the rely-guarantee formula, which
      // check ensures before application.
      val rgfma = seq.suc.head

      //First pass: Replace all atomic predicates occurring in both primed and doubly primed form with true
      val newant = seq.ant map {
        // Only top-level applications are matched; a listed predicate under a negation or
        // connective is left in place.
        case ap: Ap => ap.fct match {
          case instop: InstOp => instop.rawop() match {
            case op: Op if predicates.contains(op) => GlobalSig.true_op
            case _ => ap
          }
          case _ => ap
        }
        case x => x
      }

      val newseq = Seq(newant, seq.suc)
      val freevars = newseq.free

      //Second pass: Remove anything that is on a variable-disjoint path to rgfma.
      val graph = new MultiGraph[Xov, DefaultEdge[Xov]]()

      // Every free variable becomes a node, so a variable in no edge still exists for
      // reachability.
      freevars foreach graph.add

      (newseq.ant ++ newseq.suc) foreach { fma : Expr =>
        // Flexible variables get no edge to each other, so two formulas sharing only a flexible
        // variable stay linked only through static ones.
        val (flex, stat) = fma.free partition (_.flexiblep())
        // Edges join flexible to static variables, and static variables to each other, within the
        // same formula.
        flex foreach(flexvar => stat foreach (statvar => graph.add(DefaultEdge(flexvar, statvar))))
        stat foreach(s1 => stat foreach (s2 => if (s1 != s2) graph.add(DefaultEdge(s1, s2))))
      }

      val flexvars = freevars filter (_.flexiblep())
      val interestingVars = flexvars.toSet
      // Example: with flexible y, antecedent "y = c" and "c > 0" are kept via static c, while "d >
      // 0" with unconnected static d becomes true.
      val neededxovs = graph.reachableNodes(interestingVars).toList

      val finalant = newseq.ant map {
        case fma if fma.is_pl_fma && disjoint_eq(fma.free, neededxovs) => GlobalSig.true_op
        case fma => fma
      }

      val fmaposs: List[Fmapos] = finalant.zipWithIndex.flatMap {
        // Positions are one-based, and every true in the result is reported, including one already
        // present before weakening.
        case (fma, pos) if GlobalSig.true_op == fma => Some(Fmapos(Leftloc, pos + 1))
        case _ => None
      }

      (Seq(finalant, seq.suc), fmaposs)

    }

    /**
     * Runs the full weakening and compares sequents, so check costs as much as applying the rule.
     */
    def canWeaken(seq: Seq) = weaken(seq)._1 != seq

  }

  override def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = seq.suc match {
    case (rg @ (_: Rgbox0 | _: Rgdia0)) :: _ =>
      val remover = new Remover(rg.rely)
      if(remover.canWeaken(seq)) Oktestres else Notestres
    case _ => Notestres
  }

  override def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] = {
    List(goalinfo setFromrule 1)
  }

  override def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
    val rg = seq.suc.head
    val remover = new Remover(rg.rely)
    val (weakenedseq, fmaposs) = remover.weaken(seq)

    // The weakened sequent is the only premise of the rule's tree.
    val tree = mkvtree(seq, List(weakenedseq), new kiv.proof.Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposlistarg(fmaposs), Emptyrestarg, testres)
  }

  override def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult = check(seq, goalinfo, devinfo)

  /** Applies the rule non-interactively. */
  override def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    noninteractiveApply(seq, goalinfo, testres, devinfo, Emptyarg)

}
