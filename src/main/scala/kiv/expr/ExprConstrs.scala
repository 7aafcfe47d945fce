package kiv.expr

import kiv.prog._
import kiv.signature.GlobalSig
import kiv.util.Typeerror
import kiv.printer.Prettyprint.lformat

/**
 * Smart constructors for expressions: each checks what can be checked cheaply (types of the parts)
 * and then builds the case class.
 */
object ExprConstrs {

  /* types are compared only when neither side is a type variable (patterns carry type variables) */
  private def sametype(ty1: Type, ty2: Type): Boolean =
    (ty1 eq ty2) || ty1.tyovp || ty2.tyovp || ty1 == ty2

  private def check_bool(fma: Expr, where: String): Unit =
    if (!sametype(fma.typ, GlobalSig.bool_type))
      throw Typeerror(lformat("Type ~A of expression ~A is not bool.", fma.typ, fma) :: ("type error in " + where) :: Nil)

  private def check_bools(fmas: List[Expr], where: String): Unit = fmas.foreach(check_bool(_, where))

  /* the argument types of fct must match the types of args, in number and one by one */
  private def check_args(fcttyp: Type, fct: Any, argtypes: List[Type], args: List[Any], where: String): Unit = {
    if (fcttyp.tyovp) return
    if (!fcttyp.funtypep)
      throw Typeerror(lformat("Type ~A of function ~A is no function type.", fcttyp, fct) :: ("type error in " + where) :: Nil)
    val tys = fcttyp.typelist
    if (tys.length != argtypes.length)
      throw Typeerror(lformat("Function ~A of type ~A is applied to ~A arguments ~A.", fct, fcttyp, argtypes.length, args) :: ("type error in " + where) :: Nil)
    tys.lazyZip(argtypes).lazyZip(args).foreach { (ty, aty, arg) =>
      if (!sametype(ty, aty))
        throw Typeerror(lformat("Argument ~A of type ~A does not fit argument type ~A of ~A.", arg, aty, ty, fct) :: ("type error in " + where) :: Nil)
    }
  }

  /******* applications ********/

  /**
   * Application fct(args), after checking the argument types against the type of fct. Without
   * arguments it is fct itself.
   */
  def mkap(fct: Expr, args: List[Expr]): Expr =
    if (args.isEmpty) fct
    else {
      check_args(fct.typ, fct, args.map(_.typ), args, "mkap")
      Ap(fct, args)
    }

  /**
   * Application of a (raw) operation. A polymorphic operation is instantiated at the type that
   * matches the types of the arguments, any other at its declared type. No args give the constant.
   */
  def mkopap(op: NumOp, args: List[Expr]): Expr =
    if (args.isEmpty) op.toInstOp
    else {
      val opty = op.typ
      val optysubst =
        if (opty.funtypep && opty.typelist.length == args.length)
          TypeSubst.typematch_list(opty.typelist, args.map(_.typ))
        else None
      optysubst match {
        case Some((tyvs, tyts)) if tyvs.nonEmpty =>
          mkap(InstOp(op, opty.typesubst(tyvs.zip(tyts).toMap)), args)
        case _ => mkap(op.toInstOp, args)
      }
    }

  /** Like mkopap, but without any type check. */
  def OpAp(op: NumOp, args: List[Expr]): Expr = Ap(op.toInstOp, args)

  /**
   * Application where function or arguments may be programs: an Ap if all parts are expressions,
   * else a PAp. No type check.
   */
  def AnyAp(fct: PExpr, args: List[PExpr]): PExpr =
    if (fct.exprp && args.forall(_.exprp)) Ap(fct.toExpr, args.map(_.toExpr))
    else PAp(fct, args)

  /** Like AnyAp, with the argument types checked against the type of pfct; no args give pfct. */
  def mkpap(pfct: PExpr, args: List[PExpr]): PExpr =
    if (args.isEmpty) pfct
    else {
      check_args(pfct.typ, pfct, args.map(_.typ), args, "mkpap")
      AnyAp(pfct, args)
    }

  /**
   * The tuple of the expressions es (at least two), where es may contain programs: the application
   * of the tuple constructor at the types of es (an Ap if all are expressions, else a PAp).
   */
  def mktuplepexpr(es: List[PExpr]): PExpr = {
    if (es.length < 2) throw Typeerror(List("mktuplepexpr: a tuple needs at least two components"))
    val tys = es.map(_.typ)
    AnyAp(InstOp(GlobalSig.mktupconstr(es.length), Type.mkfuntype(tys, Type.mktupty(tys))), es)
  }

  /******* numbers and strings ********/

  def mknumint(numint: BigInt, typ: Type): Numint = {
    if (numint < 0 && (typ eq GlobalSig.nat_type))
      throw Typeerror(lformat("Negative number ~A cannot be of type ~A", numint, typ) :: "type error in mknumint" :: Nil)
    Numint(numint, typ)
  }

  def mknumstring(numstring: String, typ: Type): Numstring = Numstring(numstring, typ)

  /******* binders ********/

  def mkall(vl: List[Xov], fma: Expr): Expr = {
    check_bool(fma, "mkall")
    All(vl, fma)
  }

  def mkex(vl: List[Xov], fma: Expr): Expr = {
    check_bool(fma, "mkex")
    Ex(vl, fma)
  }

  def mklambda(vl: List[Xov], body: Expr): Expr = Lambda(vl, body)

  /******* program formulas ********/

  def mkbox(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = {
    check_bool(fma, "mkbox")
    Boxe(prog, fma, exceptions)
  }

  def mkdia(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = {
    check_bool(fma, "mkdia")
    Diae(prog, fma, exceptions)
  }

  def mksdia(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = {
    check_bool(fma, "mksdia")
    Sdiae(prog, fma, exceptions)
  }

  def mkvarprogexpr(vl: List[Xov], prog: PExpr): Expr = Varprogexpr(vl, prog)

  def mkrgbox(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, prog: PExpr, fma: Expr,
              exceptions: List[ExceptionSpecification]): Expr = {
    check_bools(List(rely, guar, inv, fma), "mkrgbox")
    Rgbox0(vl, rely, guar, inv, prog, fma, exceptions)
  }

  def mkrgdia(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, run: Expr, prog: PExpr, fma: Expr,
              exceptions: List[ExceptionSpecification]): Expr = {
    check_bools(List(rely, guar, inv, run, fma), "mkrgdia")
    Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions)
  }

  /******* temporal logic ********/

  /* primed and double primed variables are only allowed for flexible variables */
  def mkprime(x: Xov): Expr =
    if (!x.flexiblep) throw Typeerror(lformat("Primed variable ~A is not flexible.", x) :: "type error in mkprime" :: Nil)
    else Prime(x)

  def mkdprime(x: Xov): Expr =
    if (!x.flexiblep) throw Typeerror(lformat("Double primed variable ~A is not flexible.", x) :: "type error in mkdprime" :: Nil)
    else Dprime(x)

  def mklast: Laststep.type = Laststep
  def mkblocked: Blocked.type = Blocked
  /** The last step, ended by the exception optop (any exception for None). */
  def mklastexc(optop: Option[Op]): Expr = LastExc(optop)

  def mkalw(fma: Expr): Expr = { check_bool(fma, "mkalw"); Alw(fma) }
  def mkev(fma: Expr): Expr = { check_bool(fma, "mkev"); Ev(fma) }
  def mksnx(fma: Expr): Expr = { check_bool(fma, "mksnx"); Snx(fma) }
  def mkwnx(fma: Expr): Expr = { check_bool(fma, "mkwnx"); Wnx(fma) }
  def mkstar(fma: Expr): Expr = { check_bool(fma, "mkstar"); Star(fma) }
  def mkpall(fma: Expr): Expr = { check_bool(fma, "mkpall"); Pall(fma) }
  def mkpex(fma: Expr): Expr = { check_bool(fma, "mkpex"); Pex(fma) }

  def mkuntil(fma1: Expr, fma2: Expr): Expr = { check_bools(List(fma1, fma2), "mkuntil"); Until(fma1, fma2) }
  def mkunless(fma1: Expr, fma2: Expr): Expr = { check_bools(List(fma1, fma2), "mkunless"); Unless(fma1, fma2) }
  def mksustains(fma1: Expr, fma2: Expr): Expr = { check_bools(List(fma1, fma2), "mksustains"); Sustains(fma1, fma2) }
  def mktlprefix(fma1: Expr, fma2: Expr): Expr = { check_bools(List(fma1, fma2), "mktlprefix"); Tlprefix(fma1, fma2) }
}
