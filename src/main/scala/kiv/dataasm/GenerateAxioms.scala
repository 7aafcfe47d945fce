package kiv.dataasm

import kiv.expr._
import kiv.expr.Exprfuns.{mkeq, mkequiv, mkneg}
import kiv.expr.FormulaFct.mk_conjunction
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.Signature
import kiv.spec.{Cgen, Spec, Theorem}

/**
 * The free axioms of an enrichment spec_1 enr ... enr spec_n by a signature and generation
 * clauses: for each freely generated clause, different constructors give different values and
 * the constructors are injective. The subspecs carry the axioms of their own generated sorts.
 */
object GenerateAxioms {

  def generate_freeaxioms_enrichedspec(speclist: List[Spec], sig: Signature, cgenlist: List[Cgen]): List[Theorem] = {
    val vars = sig.varlist
    def newvars(tys: List[Type], forbs: List[Xov]): List[Xov] =
      Variables.get_new_vars_for_types(tys, tys.map(_ => false), vars, forbs, false)
    def argtys(c: NumOp): List[Type] = if (c.typ.funtypep) c.typ.typelist else Nil
    def app(c: NumOp, args: List[Xov]): Expr =
      if (args.isEmpty) c.toInstOp else ExprConstrs.mkap(c.toInstOp, args)
    def thm(name: String, fma: Expr): Theorem = Theorem(name, mkseq(Nil, List(fma)), Nil, "")
    cgenlist.filter(_.gen.freep).flatMap(cgen => {
      val gen = cgen.gen
      val constrs: List[NumOp] = gen.genconstlist ::: gen.genfctlist
      // constructors grouped by the generated sort they build
      gen.gensortlist.flatMap(sort => {
        val sortconstrs = constrs.filter(c => (if (c.typ.funtypep) c.typ.typeargs.last else c.typ) == sort)
        val sn = if (sort.tyapp) sort.tyco.tycosym.name else sort.toString
        val distinct = for {
          (ci, i) <- sortconstrs.zipWithIndex; (cj, j) <- sortconstrs.zipWithIndex if i < j
        } yield {
          val xs = newvars(argtys(ci), Nil)
          val ys = newvars(argtys(cj), xs)
          thm(sn + "-free-dis-" + (i + 1) + "-" + (j + 1), mkneg(mkeq(app(ci, xs), app(cj, ys))))
        }
        val inj = sortconstrs.zipWithIndex.filter(ci => argtys(ci._1).nonEmpty).map { case (c, i) =>
          val xs = newvars(argtys(c), Nil)
          val ys = newvars(argtys(c), xs)
          thm(sn + "-free-inj-" + (i + 1), mkequiv(mkeq(app(c, xs), app(c, ys)),
                                                  mk_conjunction(xs.zip(ys).map { case (x, y) => mkeq(x, y) })))
        }
        distinct ::: inj
      })
    })
  }
}
