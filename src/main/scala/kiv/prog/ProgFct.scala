package kiv.prog

import kiv.expr.{PAp, PExpr, Xov}
import kiv.util.{Primitive, Typeerror}

trait ProgFctPExpr {
  self: PExpr =>
  def isAtomic: Boolean

  def subprograms: List[Prog]

  def get_calls: List[Prog]

  def get_procnames: List[Proc]

  def LabprogToProg: Option[PExpr]

  def progToLabProg(label: String, retlab: String): PExpr

  def split_leading_asgs(vl: List[Xov]): (Option[Prog], Option[PExpr])

  /**
   * Both sides are flattened recursively, so (a;b);c and a;(b;c) both give List(a,b,c); anything
   * else is a one-element list.
   */
  def flatten_comp: List[PExpr] =
    if (compp) prog1.flatten_comp ::: prog2.flatten_comp
    else List(this)
}

trait ProgFctPAp {
  self: PAp =>

  def isAtomic: Boolean = {
    // Expression arguments are ignored: atomic only if exactly one argument is a program and it is
    // atomic; none at all is a type error.
    val progexprs = papexprs.filter(!_.exprp)
    if (progexprs.isEmpty)
      throw Typeerror("Illegal PAp without programs")
    if (progexprs.length == 1)
      progexprs.head.isAtomic
    else
      false

  }

  def subprograms: List[Prog] = Primitive.detunionmap((x: PExpr) => x.subprograms, papexprs)

  def get_calls: List[Prog] = Primitive.detunionmap((x: PExpr) => x.get_calls, papexprs)

  def get_procnames: List[Proc] = Primitive.detunionmap_eq((x: PExpr) => x.get_procnames, papexprs)

  /**
   * A missing pfct result becomes Skip, but arguments without a result are dropped from the list.
   */
  def LabprogToProg: Option[PExpr] = Some(PAp(pfct.LabprogToProg.getOrElse(Skip), ptermlist.flatMap(_.LabprogToProg)))

  def progToLabProg(label: String, retlab: String): PExpr = PAp(pfct.progToLabProg(label, retlab), ptermlist.map(_.progToLabProg(label, retlab)))

  /**
   * No leading assignments are split off; the whole application is the remainder.
   */
  def split_leading_asgs(vl: List[Xov]): (Option[Prog], Option[PExpr]) =
    (None, Some(this))
}
