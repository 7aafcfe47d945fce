package kiv.rule

import kiv.expr._
import kiv.expr.ExprConstrs.mkap
import kiv.expr.Exprfuns.mkeq
import kiv.heuristic.Cntexheuinfo
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, Seq}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.Gen
import kiv.util.Usererror

/**
 * The case split of the constructor cut: a term is one of the constructor terms of its sort.
 */
object ConstructorCutFct {

  private def result_type(ty : Type) : Type = if (ty.funtypep) ty.typeargs.last else ty

  /**
   * New variables of the given types, avoiding the variables of the sequent.
   */
  private def new_vars(types : List[Type], seq : Seq) : List[Xov] = {
    val (vars, allvars) = (seq.vars, seq.allvars)
    types.foldLeft(List[Xov]()) { (acc, ty) =>
      acc :+ DefNewSig.newxov("x", ty, false, vars ::: acc, allvars ::: acc, true, false) }
  }

  /**
   * The formulas term = c(x1, ..., xn), one for every constructor c of the sort of term, with new
   * variables xi; each paired with whether the constructor has arguments. For a tuple type the only
   * case is term = (x1, ..., xn). Also returns the generated-by clause used (none for tuples).
   */
  def mk_constructor_cut(term : Expr, seq : Seq, goalinfo : Goalinfo, gens : List[Gen], sysinfo : Systeminfo) : (List[(Expr, Boolean)], Option[Gen]) = {
    val ty = term.typ
    if (ty.tupletypep) {
      val comptypes = ty.typeargs
      val xs = new_vars(comptypes, seq)
      val constr = InstOp(GlobalSig.mktupconstr(comptypes.length), Type.mkfuntype(comptypes, ty))
      (List((mkeq(term, mkap(constr, xs)), true)), None)
    } else {
      val matching = for {
        gen <- gens
        sort <- gen.gensortlist
        (tvs, tys) <- sort.match_type(ty).toList
      } yield (gen, tvs.zip(tys).toMap)
      if (matching.isEmpty)
        throw Usererror(List(lformat("Constructor cut: no generated-by clause for the type ~A.", ty)))
      val (gen, tysub) = matching.head
      val constrs = (gen.genconstlist ::: gen.genfctlist).map((op : NumOp) => InstOp(op, op.typ.tysubst(tysub)))
      val cases = constrs.filter(c => result_type(c.typ) == ty).map { c =>
        if (c.typ.funtypep) {
          val xs = new_vars(c.typ.typelist, seq)
          (mkeq(term, mkap(c, xs)), true)
        } else (mkeq(term, c), false)
      }
      (cases, Some(gen))
    }
  }

  /**
   * A measure of how far the goal is from a counterexample: the number of occurrences of the
   * recursively defined operations in the goal (with the count of each such operation).
   */
  def goal_value(seq : Seq, goalinfo : Goalinfo, info : Cntexheuinfo) : (List[(Op, Int)], Int) = {
    val recops = info.recursive_positions.map(_._1)
    val ops = seq.ops_of_seq
    val counts = recops.map(op => (op, ops.count(_ == op))).filter(_._2 > 0)
    (counts, counts.map(_._2).sum)
  }
}

/**
 * Recognizes recursive definitions of constructor-based functions: an axiom
 * [phi ->] f(t1, ..., tn) = t (or <-> for predicates) where some ti are constructor terms.
 */
trait ConstructorCutFctExpr {
  self : Expr =>

  /**
   * The defined operation and the (1-based) argument positions that hold constructor terms (of
   * the constructors genpair._1 or genpair._2), if the formula is such an axiom with at least one
   * such position.
   */
  def get_defined_sym_of_recursive_axfma(topsig : kiv.signature.Signature,
                                         genpair : (List[InstOp], List[InstOp])) : Option[(Expr, List[Int])] = {
    val constrs = genpair._1 ::: genpair._2
    def constrop(e : Expr) : Boolean = e match {
      case Ap(f, _) => constrs.exists(_.rawop == f.rawop)
      case _ => e.instopp && constrs.exists(_.rawop == e.rawop)
    }
    val body = if (self.impp) self.fma2 else self
    val lhs =
      if (body.eqp || body.equivp) body.fma1
      else if (body.negp) body.fma
      else body
    lhs match {
      case Ap(f, args) if f.instopp =>
        val positions = args.zipWithIndex.collect { case (a, i) if constrop(a) => i + 1 }
        if (positions.isEmpty) None else Some((f, positions))
      case _ => None
    }
  }
}
