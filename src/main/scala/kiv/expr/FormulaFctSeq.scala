/*
 * Operations on a sequent, that is, antecedent and succedent formula lists. They compare sequents
 * up to almost-equality, turn a sequent into one implication, and read, set, move, rename or
 * remove formulas at 1-based Fmapos positions. They also collect the signature's operations,
 * atomic expressions with paths and counts of cut candidates, and split main goals whose last
 * antecedent formula is a hypothesis.
 */
package kiv.expr

import kiv.expr.ExprConstrs.mkall
import kiv.expr.SubstRepl.replace_exprs
import kiv.util._
import kiv.util.Basicfuns.{fail, print_error_anyfail}
import kiv.util.ListFct.mapremove2
import kiv.util.Primitive.{FlatMap, FlatMap2, Forall2, detdifference, detdifference_eq}
import kiv.rule.{Fmapos, Leftloc, Rightloc, Rulearg}
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.proof.TreeConstrs.mkseq
import kiv.spec.ComplexspecConstr.BoolSpec
import kiv.signature.GlobalSig.{bool_ops, is_predef_op, true_op}
import kiv.expr.FormulaFct.{almost_equal_subset_fmalist, mk_t_f_conjunction, mk_t_f_disjunction, mk_t_f_imp}

trait FormulaFctSeq {
  this: Seq =>

  /**
   * Exact equality succeeds at once. Otherwise both sides must have equal lengths and pairwise
   * almost-equal formulas.
   */
  def almost_equal_seq(seq2: Seq): Boolean =
    if (this == seq2) true
    else {
    val (ant1,ant2,suc1,suc2)=(this.ant, seq2.ant, this.suc, seq2.suc)
    if (ant1.length!=ant2.length || suc1.length!=suc2.length) return false
    // A universally quantified antecedent formula matches only one with the same variable list
    // whose bodies are almost equal.
    if (!Forall2((x: Expr, y: Expr) =>
		if (x.allp) y.allp && x.vl == y.vl && x.fma.almost_equal_fma(y.fma)
		else x.almost_equal_fma(y), this.ant, seq2.ant)) return false
    // In the succedent, the same rule applies to formulas satisfying exp.
    if (Forall2((x: Expr, y: Expr) =>
		if (x.exp) y.exp && x.vl == y.vl && x.fma.almost_equal_fma(y.fma)
		else x.almost_equal_fma(y), this.suc, seq2.suc)) true else false
    }

  // compares the formulas of this sequent that are missing in seq2 with the formulas of seq2
  def almost_equal_seq_equal(seq2: Seq): Boolean =
    if (this == seq2) true
    else {
    val (ant1,ant2,suc1,suc2)=(this.ant, seq2.ant, this.suc, seq2.suc)
    // Formulas of this sequent that also occur exactly in seq2 are dropped first; only the rest go
    // through the almost-equal subset test.
    val (xa1,xs1)=(detdifference(ant1,ant2),
		   detdifference(suc1,suc2))
    almost_equal_subset_fmalist(xa1, ant2) && almost_equal_subset_fmalist(xs1, suc2)
    }

  /**
   * Builds (conjunction of ant) → (disjunction of suc). It quantifies over fv only when the list
   * is non-empty, so an empty list gives no empty binder.
   */
  def seq_to_fma(fv: List[Xov]): Expr = {
    val phi= mk_t_f_imp(mk_t_f_conjunction(this.ant),mk_t_f_disjunction(this.suc))
    if(fv != Nil) mkall(fv,phi) else phi
  }

  def seq_to_closedfma : Expr = seq_to_fma(free)

  def select_fpos(fpos: Fmapos): Expr = {
    val Fmapos(loc, pos) = fpos
    val fmas = if (loc.leftlocp) this.ant else this.suc
    // Positions are 1-based: pos 2 in [a, b, c] selects b, and pos 0 or pos 4 calls fail.
    if (pos < 1 || pos > fmas.length) throw fail
    fmas(pos - 1)
  }

  def select_fposses(fposses: List[Fmapos]) : List[Expr] =
    fposses map select_fpos

  def get_fma_from_fmapos(x1: Fmapos) : Expr = select_fpos(x1)
  def get_fmas_from_fmaposses(x1: List[Fmapos]) : List[Expr] = select_fposses(x1)

  def set_fpos(fpos: Fmapos, phi: Expr): Seq = {
    val Fmapos(loc, pos) = fpos
    val fmas = if (loc.leftlocp) this.ant else this.suc
    // Replaces in place: pos 2 of [a, b, c] with phi gives [a, phi, c]. There is no bounds check,
    // so pos 5 appends phi and pos 0 prepends it.
    val new_fmas = fmas.take(pos - 1) ::: phi :: fmas.drop(pos)
    mkseq(if (loc.leftlocp) new_fmas else this.ant,
          if (loc.rightlocp) new_fmas else this.suc)
  }

  def repl(fpos: Fmapos, phi: Expr): Seq = {
    val Fmapos(loc, pos) = fpos
    val fmas = if (loc.leftlocp) this.ant else this.suc
    // Removes the formula at pos and puts phi at the front: pos 2 of [a, b, c] gives [phi, a, c].
    val new_fmas = phi :: fmas.take(pos - 1) ::: fmas.drop(pos)
    mkseq(if (loc.leftlocp) new_fmas else this.ant,
          if (loc.rightlocp) new_fmas else this.suc)
  }

  def repl_and_rename(fpos: Fmapos, phi: Expr, critvars: List[Xov], newvars: List[Xov]): Seq = {
    val Fmapos(loc, pos) = fpos
    if (loc.leftlocp) {
      val fmas = this.ant
      // Like repl, but critvars are renamed to newvars in every other formula on both sides; phi
      // itself is left unrenamed.
      mkseq(phi :: replace_exprs(fmas.take(pos - 1) ::: fmas.drop(pos), critvars, newvars, false),
	    replace_exprs(this.suc, critvars, newvars,false))
      }
    else {
      val fmas = this.suc
      mkseq(replace_exprs(this.ant, critvars, newvars, false),
            phi :: replace_exprs(fmas.take(pos - 1) ::: fmas.drop(pos), critvars, newvars,false))
    }
  }

  def remove_fpos(fpos: Fmapos) : Seq = {
    val Fmapos(loc, pos) = fpos
    if (loc.leftlocp) mkseq(ListFct.remove_element(pos,this.ant), this.suc)
    else mkseq(this.ant, ListFct.remove_element(pos,this.suc))
  }

  def get_rulearg_fma(args: Rulearg): Expr = {
    if (args.fmaposargp || args.fmaposargargp) select_fpos(args.thefmapos) else throw fail
  }

  def ops_of_seq: List[Op] = {
    val csig = currentsig
    // Takes the current signature's total operations minus the Bool specification's predicates,
    // then adds the partial operations.
    detdifference_eq(csig.totaloplist, BoolSpec.specsignature.prdlist) ::: csig.partialoplist
    }

  def sorts_ops_of_seq: (List[TyCo], List[Op]) = {
    val csig = currentsig
    (detdifference_eq(csig.sortlist, BoolSpec.specsignature.sortlist),
     detdifference_eq(csig.totaloplist, BoolSpec.specsignature.prdlist) ::: csig.partialoplist)
    }

  def atexprs_of_seqandpath(indiasp: Boolean): List[(Expr,List[Int])] = {
    val (ant_fmas, suc_fmas) = (this.ant, this.suc)
    // Paths start with 0 for the antecedent or 1 for the succedent, then 0, then the 0-based
    // formula index.
    FlatMap2((x: Expr, y: Int) => x.atexprs_of_exprandpath(indiasp,List(0,0,y)), ant_fmas, List.range(0, ant_fmas.length)) :::
    FlatMap2((x: Expr, y: Int) => x.atexprs_of_exprandpath(indiasp,List(1,0,y)), suc_fmas, List.range(0, suc_fmas.length))
    }

  def atexprs_of_seq(indiasp: Boolean): List[Expr] =
    FlatMap((_: Expr).atexprs_of_expr(indiasp), this.ant:::this.suc)

  /**
   * Counts how often each non-predefined operation or application occurs below the top level of
   * the formulas; these counts can guide cut selection.
   */
  def cutExprsOfSeq: scala.collection.mutable.Map[Expr,Int]={
    var ht = scala.collection.mutable.Map[Expr,Int]()

    def push(e:Expr): Unit = {
      ht += ((e, ht.getOrElse(e,0)+1))
    }

    // top stays true only through boolean connectives. For a top-level formula g(c) with user
    // operations g and c, g(c) is not counted, but g and c each get 1.
    def cutXprsOfExpr(e:Expr,top:Boolean = false): Unit = e match {
      case io: InstOp =>
        if (!is_predef_op(io.rawop)) {
          if (!top) push(e)
        }
      case _: Xov => ()
      case Ap(fct, termlist) =>
        if (bool_ops.contains(fct))
          termlist foreach (cutXprsOfExpr(_,top))
        else {
          if(!top) push(e)
          cutXprsOfExpr(fct)
          termlist foreach (cutXprsOfExpr(_))
        }
      case _: Binder | _: WPFma | _: Prime | _: Dprime | Laststep | _: LastExc => ()
      case _: UnaryTLFma | _: BinaryTLFma | _: RGFma | Blocked | _: Varprogexpr => ()
      case _: Numexpr | _: OldXov =>
        throw print_error_anyfail(lformat("Unknown expr ~A in atexprs_expr", this))
    }

    // Both sides are scanned into the same map, so counts add up across antecedent and succedent.
    this.ant foreach (cutXprsOfExpr(_,true))
    this.suc foreach (cutXprsOfExpr(_,true))
    ht
  }

  def enumerate_left_fmas(test_fun: Expr => Boolean): List[(Expr, Fmapos)] = {
    val ant_fmas = this.ant
    val ant_nos = List.range(1, ant_fmas.length + 1)
    // Formulas failing test_fun signal fail instead of giving a pair. The result pairs each
    // matching formula with its 1-based left position.
    mapremove2((x: Expr, y: Int)=> if (test_fun(x)) (x, Fmapos(Leftloc,y)) else throw fail, ant_fmas, ant_nos)
    }

  def enumerate_right_fmas(test_fun: Expr => Boolean): List[(Expr, Fmapos) ]= {
    val suc_fmas = this.suc
    val suc_nos = List.range(1, suc_fmas.length + 1)
    mapremove2((x: Expr, y: Int)=> if (test_fun(x)) (x, Fmapos(Rightloc,y)) else throw fail, suc_fmas, suc_nos)
    }

  def enumerate_fmas(test_fun: Expr => Boolean): List[(Expr, Fmapos)] = {
    val (ant_fmas, suc_fmas) = (this.ant, this.suc)
    val (ant_nos, suc_nos) = (List.range(1, ant_fmas.length + 1), List.range(1, suc_fmas.length + 1))
    mapremove2((x: Expr, y: Int)=> if (test_fun(x)) (x, Fmapos(Leftloc,y)) else throw fail, ant_fmas, ant_nos) :::
    mapremove2((x: Expr, y: Int)=> if (test_fun(x)) (x, Fmapos(Rightloc,y)) else throw fail, suc_fmas, suc_nos)
  }

  /** From a main goal sequent, eliminate the hypotheses part. */
  def maingoal_get_seq_without_indhyp(goalinfo: Goalinfo) : Seq =
    goalinfo.goaltype match {
        // For such goals, the hypothesis is stored as the last antecedent formula and is stripped
        // off here.
        case Maingoaltype if goalinfo.indhypp =>
          Seq(this.ant.init, this.suc)
        case _ =>
          this
      }

  /** From a main goal sequent, get the hypotheses part. */
  def maingoal_get_indhyp(goalinfo: Goalinfo) : Expr =
      goalinfo.goaltype match {
        case Maingoaltype if goalinfo.indhypp =>
          this.ant.last
        case _ =>
          true_op
      }

  /** From a main goal sequent, get the main antecedent formulas. */
  def maingoal_get_antmains(goalinfo: Goalinfo) : List[Expr] = this.ant.take(goalinfo.antmainfmano)

  /** From a main goal sequent, get the succedent formulas. */
  def maingoal_get_sucmains[A](goalinfo: A) : List[Expr] = this.suc

  /** From the main goal sequent, get the side formulas. */
  def maingoal_get_sides(goalinfo: Goalinfo) : List[Expr] = this.ant filter (_.plfmap)

}
