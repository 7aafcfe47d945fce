package kiv.spec

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Type._
import kiv.prog._
import kiv.spec.ApplyMapping._
import kiv.util.Typeerror
import kiv.signature.GlobalSig

trait ApplyMappingPExpr { this: PExpr =>

  def ap_simplehmap_pexpr(hmap : Sigmap) : PExpr = this match {
    //one mapped expression stays itself, none becomes skip, several become a tuple
    case e : Expr => e.ap_simplehmap(hmap) match {
      case List(e) => e
      case Nil => Skip
      case es => mktuplepexpr(es)
    }
    case p : Prog => p.ap_simplehmap_prog(hmap)
    case PAp(fc, args) =>
      //Now getting difficult: Both fc and args can be mapped to lists.
      val mtys = fc.typ.ap_hmap(hmap.sortmap)
      // detuple yields mtys.length components of the mapped function. Each component is later
      // applied to the same argument list.
      val (moptvd, mfcs) = fc.ap_simplehmap_pexpr(hmap).detuple(mtys.length, hmap)
      // Each argument is detupled by the number of types its own type maps to. The flattened parts
      // form the argument list of every mapped function.
      val mvdargs = args.map((x : PExpr) => x.ap_simplehmap_pexpr(hmap).detuple(x.typ.ap_hmap(hmap.sortmap).length, hmap))
      val mvds = mvdargs.flatMap(_._1)
      val margs = mvdargs.flatMap(_._2)
      val mapaps = mfcs.map((x : PExpr) => AnyAp(x, margs))
      mk_t_f_let(moptvd.toList ++ mvds, mapaps match {
        case List(mapap) => mapap
        case Nil => Skip
        case _ => mktuplepexpr(mapaps)
      })
  }

  def ap_hmap_pexpr(hmap : Sigmap) : PExpr = this match {
    //one mapped expression stays itself, none becomes the program (or skip), several become a tuple
    case e : Expr => e.ap_hmap(hmap) match { case (optp, es) => es match {
      case List(e) => e
      case Nil => optp getOrElse Skip
      case es => mkcompoundb1(optp, mktuplepexpr(es)) //need "value tuple" to make value tuple
    }
    }
    case p : Prog => p.ap_hmap_prog(hmap)
    case PAp(fc, args) =>
      //Now getting difficult: Both fc and args can be mapped to lists.
      val mtys = fc.typ.ap_hmap(hmap.sortmap)
      val (moptvd, mfcs) = fc.ap_hmap_pexpr(hmap).detuple(mtys.length, hmap)
      val mvdargs = args.map((x : PExpr) => x.ap_hmap_pexpr(hmap).detuple(x.typ.ap_hmap(hmap.sortmap).length, hmap))
      val mvds = mvdargs.flatMap(_._1)
      val margs = mvdargs.flatMap(_._2)
      val mapaps = mfcs.map((x : PExpr) => AnyAp(x, margs))
      mk_t_f_let(moptvd.toList ++ mvds, mapaps match {
        case List(mapap) => mapap
        case Nil => Skip
        case _ => mktuplepexpr(mapaps)
      })
  }

  /**
   * Wraps p in a let only when there are declarations. With none, p is returned unchanged.
   */
  def mk_t_f_let(vds : List[Vardecl], p : PExpr) =
    if(vds.isEmpty) p else Itllet(vds, p)

  //detuple has a hmap argument to add new variables to the actual signature
  //(e.g. x in (x := (phi1, phi2)); p)
  def detuple(n : Int, hmap : Sigmap) : (Option[Vardecl], List[PExpr]) =
    // n = 0 gives no parts. n = 1 returns this unchanged without checking its type.
    n match {
      case 0 => (None, Nil)
      case 1 => (None, List(this))
      case n =>
        // A literal tuple is split directly, and its length must be exactly n.
        if(tupp) {
          val es = ptermlist
          if (es.length != n) throw Typeerror("Attempt to detuple a tuple of wrong length")
          else (None, es)
        } else {
          //puts a selector in front of every expression
          val ty = typ
          if(!ty.tupletypep) throw Typeerror("Attempt to detuple a non-tuple")
          else {
            val tys = ty.typelist
            if(tys.length != n) throw Typeerror("Attempt to detuple a tuple of wrong length")
            else if (exprp)
              (None, for (i <- List.range(1, n + 1)) yield
                (AnyAp(InstOp(GlobalSig.mktupsel(i, n), mkfuntype(List(ty), tys(i - 1))), List(this))))
            else { //not an expression: bind it to a fresh variable and select from that variable
              // Generates a variable of the tuple type and adds it to the actual variables through
              // hmap.
              val x = hmap.gen_and_add_actvars_for_types(List(ty)).head
              (Some(Vardecl(x, this)), for (i <- List.range(1, n + 1)) yield
                Ap(InstOp(GlobalSig.mktupsel(i, n), mkfuntype(List(ty), tys(i - 1))), List(x)))
            }
          }
        }
    }

}
