/*
 * Maps expressions and formulas from a generic signature into an actual one using a Sigmap.
 * ap_simplehmap covers simple mappings, where each symbol becomes a list of expressions and no
 * program arises. ap_hmap_expr and ap_hmap cover the general case and return an optional program,
 * e.g. calls of procedures implementing operations, with the mapped expressions. Formula-level
 * wrappers fold that program into a diamond. apply_mapping removes program operations, builds the
 * Sigmap from a Mapping and chooses the simple or full path.
 */
package kiv.spec

import kiv.expr.ExceptionSpecification.default_dia
import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.Imp
import kiv.expr.Type._
import kiv.module.{Isexpr, Isproc}
import kiv.prog._
import kiv.prog.ProgConstrs._
import kiv.spec.ApplyMapping._
import kiv.util.Primitive._
import kiv.util.Typeerror
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint._

trait ApplyMappingExpr { this: Expr =>

  /**
   * A formula is expected to map to one formula, so the head of the simple result is returned; an
   * empty result makes head throw.
   */
  def ap_simplehmap_fma(hmap : Sigmap) : Expr = ap_simplehmap(hmap).head

  /**
   * (None, List(phi)) gives phi, while (Some(p), List(phi)) gives the diamond <p> phi with default
   * exceptions, so the program's effect stays inside the formula.
   */
  def ap_hmap_fma(hmap : Sigmap) : Expr = {
    val pa = ap_hmap(hmap)
    if(pa._1.isEmpty) pa._2.head
    else Diae(pa._1.get, pa._2.head, default_dia)
  }

  //Maps a function modification: the first list holds the mapped functions, the last one
  //the mapped modification values and the lists in between the mapped arguments.
  def ap_simplemapping_modfun(maptermlist : List[List[Expr]]) : List[Expr] = {
    // Layout example for f(a) := v: maptermlist is List(mapped f, mapped a, mapped v).
    val mapfunlist = maptermlist.head
    val mapreslist = maptermlist.last
    // The middle lists are flattened, so an argument mapped to two terms fills two argument
    // positions of each mapped function.
    val arglist = maptermlist.tail.init.flatten
    val funtyli = mapfunlist.map(_.typ)
    // All mapped functions must be function types sharing one argument type list. The flattened
    // arguments must have exactly those types, and each function's result type must equal the type
    // of its modification value; otherwise a Typeerror lists the offending types.
    if(!funtyli.forall(_.funtypep)) throw
        Typeerror(List(lformat("Not all of the types ~A of mapped function ~A ~\n                                   are function types in function modification", funtyli, this)))
    if(!funtyli.tail.map(_.typelist).forall(_ == funtyli.head.typelist)) throw
        Typeerror(List(lformat("Types ~A of mapped function ~A do not all have ~\n                                   same argument types in function modification", funtyli, this)))
    if(funtyli.head.typelist != arglist.map(_.typ)) throw
        Typeerror(List(lformat("Types ~A of mapped arguments ~A do not have argument ~\n                                   types ~A of mapped function ~A in function modification", arglist.map(_.typ), arglist, funtyli.head.typelist, this)))
    if(funtyli.map(_.typ) != mapreslist.map(_.typ)) throw
        Typeerror(List(lformat("Types ~A of mapped modification arguments do not have ~\n                                   result types ~A of mapped function ~A in ~\n                                   function modification", mapreslist.map(_.typ), funtyli.map(_.typ), this)))
    // Builds one modification per mapped function: f mapped to f1, f2 and v mapped to v1, v2 give
    // f1 modified at args with v1 and f2 at args with v2.
    Map2((mapfun : Expr, mapres : Expr) => mkrawmodfun(mapfun, arglist, mapres), mapfunlist, mapreslist)
  }

  /**
   * Simple mapping for a formula with one subformula: returns this if the mapped subformula is
   * equal, otherwise rebuilds it with constructor.
   */
  def ap_simplehmap_nx(hmap : Sigmap, constructor: Expr => Expr) = {
    val sfma = fma.ap_simplehmap_fma(hmap)
    if(fma == sfma) List(this) else List(constructor(sfma))
  }

  /**
   * Simple mapping of rely-guarantee boxes and diamonds. Variables, rely, guarantee, invariant,
   * program, postcondition and exceptions are mapped, and for the diamond also the run formula.
   * The original is kept only if every formula and program is the same object and the lists are
   * equal.
   */
  def ap_simplehmap_rgboxdia(hmap: Sigmap, isRgbox : Boolean) = {
    // flatMap puts all variables each bound variable maps to in its place.
    val map_vl = vl.flatMap(v => hmap getOrElseError v)
    val map_rely = rely.ap_simplehmap_fma(hmap)
    val map_guar = guar.ap_simplehmap_fma(hmap)
    val map_inv = inv.ap_simplehmap_fma(hmap)
    val map_prog = prog.ap_simplehmap_pexpr(hmap)
    val map_fma = fma.ap_simplehmap_fma(hmap)
    val map_exceptions = exceptions map (_.ap_simplehmap(hmap))
    if (isRgbox) {
      if ((vl == map_vl) && (rely eq map_rely) && (guar eq map_guar) && (inv eq map_inv) && (prog eq map_prog) && (fma eq map_fma) && (exceptions == map_exceptions)) List(this)
      else List(Rgbox0(map_vl, map_rely, map_guar, map_inv, map_prog, map_fma, map_exceptions))
    }
    else {
      val map_run = run.ap_simplehmap_fma(hmap)
      if ((vl == map_vl) && (rely eq map_rely) && (guar eq map_guar) && (inv eq map_inv) && (run eq map_run) && (prog eq map_prog) && (fma eq map_fma) && (exceptions == map_exceptions)) List(this)
      else List(Rgdia0(map_vl, map_rely, map_guar, map_inv, map_run, map_prog, map_fma, map_exceptions))
    }
  }

  /**
   * Returns every expression the term maps to; a variable of a sort mapped to two sorts gives two
   * variables, and compound terms recombine the lists of their parts.
   */
  def ap_simplehmap(hmap : Sigmap) : List[Expr] = this match {
    case i@InstOp(op, ity) =>
      // Only plain operations are looked up in opmap. An operation without an entry keeps its
      // symbol and only its type instance is mapped, with mktupty folding a multi-type result into
      // one tuple type.
      val optmappedop = if(op.opp) hmap.opmap.get(op.asInstanceOf[Op]) else None
      if(optmappedop.isEmpty) {
        val mity = mktupty(ity.ap_hmap(hmap.sortmap))
        if(ity eq mity) List(i) else List(InstOp(op, mity))
      } else {
        // A mapped operation's targets are instantiated by binding its type variables to the
        // mapped instance types.
        val (tyvs, tyts) = i.inst
        //If the type on the right hand side is a product type, it should not be decomposed.
        val mtyts = tyts.map((tyt : Type) => mktupty(tyt.ap_hmap(hmap.sortmap)))
        val tysub = tyvs.zip(mtyts).toMap
        optmappedop.get.map(_.expr.typesubst(tysub))
      }
    case xov : Xov => xov.ap_hmap_xov(hmap)
    case Ap(fct, termlist) =>
      val maptermlist = termlist.map((term : Expr) => term.ap_simplehmap(hmap))
      val stermlist = maptermlist.flatten
      // Function modification and if-then-else need special treatment because their arguments map
      // to lists that must be recombined per position.
      if(fct.opp && fct.opsym == GlobalSig.modfunsym) fct.ap_simplemapping_modfun(maptermlist)
      else if(fct.iteopp) ApplyMapping.ap_simplemapping_ite(maptermlist)
      else if(fct.eqopp) {
        // Equations on function type become higher-order equations, and on a type variable both
        // sides must map to one term each. Any other equation goes to ap_simplehmap_foleq with its
        // sort constructor and type arguments.
        val ty = termlist.head.typ
        if (ty.funtypep) ApplyMapping.ap_simplehmap_holeq(this, ty, stermlist, hmap)
        else if (ty.tyovp) if (maptermlist.head.length == 1 && maptermlist.tail.head.length == 1)
          List(mkeq(maptermlist(0).head, maptermlist(1).head))
        else throw Typeerror("ap_simplehmap for fully polymorphic equation did not give two terms")
        else ApplyMapping.ap_simplehmap_foleq(ty.tyco, ty.typeargs, stermlist, hmap)
      } else {
        // The function maps to a list of expressions; each becomes an application to the same
        // flattened arguments.
        val mapops = fct.ap_simplehmap(hmap).map(Isexpr)
        // Unchanged when the function maps to itself and no argument changed, which keeps the
        // original object.
        if(List(Isexpr(fct))==mapops && termlist == stermlist) List(this) else {
          // Every mapped operation must take exactly the types of the flattened arguments; the
          // error message lists all mapped operations with their types.
          if(!mapops.map(_.argtypelist).forall(_ == stermlist.map(_.typ)))
            throw Typeerror(List(lformat ("Types of arguments ~A: ~A do not match argument types of some operations ~A", stermlist, stermlist.map(_.typ),
              if(mapops.isEmpty) "" else mapops.tail.map(_.expr).foldLeft(
              lformat("~A : ~A", mapops.head.expr, mapops.head.expr.typ))((res1 : String, op2 : Expr) =>
              lformat ("~A, ~A : ~A", res1, op2, op2.typ)
          ))))
          else for(mapop <- mapops) yield {
            // A target that is a lambda is beta-reduced by substituting the arguments for its
            // bound variables, instead of being wrapped in an application.
            if(mapop.expr.lambdap) mapop.expr.lambdaexpr.subst_expr_reduce(mapop.expr.vl, stermlist, true, false)
            else Ap(mapop.expr, stermlist)
          }
        }
      }

    case quantifier : Quantifier =>
      val body = quantifier.fma.ap_simplehmap_fma(hmap)
      val varl = quantifier.vl
      // The bound variables are replaced by all the variables they map to; the same object is
      // returned when body and variables are unchanged.
      val mappedvars = varl.flatMap(hmap getOrElseError _)
      if ((body eq quantifier.fma) && (mappedvars == varl)) List(this) else List(quantifier.Quantifier_noeqcheck(mappedvars, body))
    case Lambda(varl, lambdaexpr) =>
      val lambdabodies = lambdaexpr.ap_simplehmap(hmap)
      val mappedvars = varl.flatMap(hmap getOrElseError _)
      if(lambdabodies.length == 1 && (lambdabodies.head eq lambdaexpr) && mappedvars == varl) List(this)
      else lambdabodies.map(bodyexpr => Lambda(mappedvars, bodyexpr))
    case fma : WPFma =>
      // The weakest-precondition formula is always rebuilt through its own WPFma with the mapped
      // program, postcondition and exceptions.
      val mapprg = fma.prog.ap_simplehmap_pexpr(hmap)
      val sfma = fma.fma.ap_simplehmap_fma(hmap)
      val s_ex = smapcar((ex : ExceptionSpecification) => ex match {
         case d@DefaultExceptionSpecification(e) =>
           val se = e.ap_simplehmap_fma(hmap)
           if (se eq e) d else DefaultExceptionSpecification(se)
         // The exception specification is rebuilt only when its operation or formula changed
         // identity.
         case s@OpExceptionSpecification(op, e) =>
           val sop = op.ap_hmap_partialop(hmap)
           val se = e.ap_simplehmap_fma(hmap)
           if ((sop eq op) && (se eq e)) s else OpExceptionSpecification(sop, se)
       }, fma.exceptions)
       //TODO: find out whether it is necessary to compare the exception specifications via == or whether eq is sufficient
      List(fma.WPFma(mapprg, sfma, s_ex))
    case b: Rgbox0 =>
      ap_simplehmap_rgboxdia(hmap, isRgbox = true)
    case b: Rgdia0 =>
      ap_simplehmap_rgboxdia(hmap, isRgbox = false)
    // Laststep and LastExc without an operation contain no symbols to map.
    case Laststep => List(this)
    case LastExc(None) => List(this)
    case LastExc(Some(op)) => List(LastExc(Some(op.ap_hmap_partialop(hmap))))

    // A primed variable mapped to several variables becomes one primed variable each; Dprime below
    // works the same way.
    case p@Prime(_) =>
      val svs = p.vari.ap_hmap_xov(hmap)
      if(List(p.vari)==svs) List(this)
      else for(v <- svs) yield Prime(v)
    case p@Dprime(_) =>
      val svs = p.vari.ap_hmap_xov(hmap)
      if(List(p.vari)==svs) List(this)
      else for(v <- svs) yield Dprime(v)
    // Temporal operators are rebuilt by their own constructor around the mapped subformulas, which
    // must each map to one formula.
    case b : BinaryTLFma =>
      val sfma1 = b.fma1.ap_simplehmap_fma(hmap)
      val sfma2 = b.fma2.ap_simplehmap_fma(hmap)
      List(b.BinaryTLFma(sfma1, sfma2))
    case u : UnaryTLFma =>
      val sfma = u.fma.ap_simplehmap_fma(hmap)
      List(u.UnaryTLFma(sfma))
    case Numexpr(numexpr) => {
      val res = numexpr.ap_simplehmap(hmap)
      //mapped variables are wrapped into Numexpr again
      for(x <- res) yield if(x.xovp) Numexpr(x) else x
    }
    case eb@Blocked => List(eb)
    // The program is compared by equality and the variable list by its flattened mapping to decide
    // whether to reuse this.
    case Varprogexpr(varl, prog) =>
      val mapprg = prog.ap_simplehmap_pexpr(hmap)
      val mappedvars = varl.flatMap(hmap getOrElseError _)
      if ((prog == mapprg) && (varl==mappedvars)) List(this) else List(Varprogexpr(mappedvars, mapprg))

    // Each variable the old value maps to is wrapped in its own OldXov.
    case old@OldXov(x) =>
      for(y <- x.ap_hmap_xov(hmap)) yield OldXov(y)
  }

  /**
   * Full mapping of box- and diamond-like formulas built by constructor. A program produced while
   * mapping the postcondition is joined to the mapped program by mkcompoundb2, the mapped program
   * first. The first mapped postcondition is used, and exceptions take the simple mapping.
   */
  def ap_hmap_dl(hmap: Sigmap, constructor : (PExpr, Expr, List[ExceptionSpecification]) => Expr) = {
    val pa = prog.ap_hmap_pexpr(hmap)
    val sfma = fma.ap_hmap(hmap)
    val s_ex = exceptions map (_.ap_simplehmap(hmap))
    if ((prog == pa) && ((None, List(fma)) == sfma) && (exceptions == s_ex)) List(this)
    else List(constructor(mkcompoundb2(pa, sfma._1), sfma._2(0), s_ex))
  }

  /**
   * The subformula goes through ap_hmap_fma, so any program it needs ends up in a diamond inside
   * it; the result is always rebuilt.
   */
  def ap_hmap_nx(hmap: Sigmap, constructor : Expr => Expr) = {
    val mappedfma = fma.ap_hmap_fma(hmap)
    List(constructor(mappedfma))
  }

  /**
   * Binary version of ap_hmap_nx: both subformulas are mapped to single formulas and combined by
   * constructor.
   */
  def ap_hmap_un(hmap: Sigmap, constructor : (Expr, Expr) => Expr) = {
    val mappedfma1 = fma1.ap_hmap_fma(hmap)
    val mappedfma2 = fma2.ap_hmap_fma(hmap)
    List(constructor(mappedfma1, mappedfma2))
  }

  /**
   * Like the simple rgbox/rgdia mapping, but each formula goes through ap_hmap_fma, which folds
   * programs into diamonds, and the program through ap_hmap_pexpr.
   */
  def ap_hmap_rgboxdia(hmap: Sigmap, isRgbox : Boolean) = {
    val map_vl = vl.flatMap(v => hmap getOrElseError v)
    val map_rely = rely.ap_hmap_fma(hmap)
    val map_guar = guar.ap_hmap_fma(hmap)
    val map_inv = inv.ap_hmap_fma(hmap)
    val map_prog = prog.ap_hmap_pexpr(hmap)
    val map_fma = fma.ap_hmap_fma(hmap)
    val map_exceptions = exceptions map (_.ap_simplehmap(hmap))
    if (isRgbox) {
      if ((vl == map_vl) && (rely eq map_rely) && (guar eq map_guar) && (inv eq map_inv) && (prog eq map_prog) && (fma eq map_fma) && (exceptions == map_exceptions)) List(this)
      else List(Rgbox0(map_vl, map_rely, map_guar, map_inv, map_prog, map_fma, map_exceptions))
    }
    else {
      val map_run = run.ap_hmap_fma(hmap)
      if ((vl == map_vl) && (rely eq map_rely) && (guar eq map_guar) && (inv eq map_inv) && (run eq map_run) && (prog eq map_prog) && (fma eq map_fma) && (exceptions == map_exceptions)) List(this)
      else List(Rgdia0(map_vl, map_rely, map_guar, map_inv, map_run, map_prog, map_fma, map_exceptions))
    }
  }

  //Equation of functions: the mapped arguments are quantified and the (restricted) equation
  //of the applied mapped terms is built.
  def ap_hmap_holeq(ty : Type, mapprg : Option[PExpr], maptermlist : List[Expr], hmap : Sigmap) = {
    // split_type turns (A1, A2) -> (B -> C) into List(List(A1, A2), List(B)) with final result C.
    val (argtylis, finalrestype) = ty.split_type
    // Fresh variables for each argument sort, one list per curried group; each entry pairs a
    // generic variable with the actual variables it maps to.
    val argmaplis = hmap.gen_and_add_varmaplists(argtylis)
    // One restriction formula per argument variable; all being true means no argument sort is
    // restricted.
    val argrestrlis = Map2((argtys : List[Type], argmaps : List[(Xov, List[Xov])]) =>
      Map2((argty : Type, argmap : (Xov, List[Xov])) =>
        restr_for_type(argty, Some(argmap), hmap), argtys, argmaps), argtylis, argmaplis)
    val optmappedso = if(finalrestype.tyovp) None else hmap.get(finalrestype.tyco)
    // Fast path: no argument restrictions and a result sort that is unmapped or has a true
    // equality expression, so a component-wise equation of the mapped terms suffices.
    if(argrestrlis.forall(li => li.forall(_.truep)) && (optmappedso.isEmpty || optmappedso.get.eqexpr.truep)) {
      // len is the number of types the result sort maps to, 1 if it is unmapped; with len 2,
      // maptermlist must hold four terms, two for each side.
      val (len, tysubst) = optmappedso match {
        case Some(mappedso) =>
          (mappedso.maptypelist.length, mappedso.typevars.zip(finalrestype.typeargs).toMap)
        case _ => (1, Map[TyOv, Type]())
      }
      if (maptermlist.length == 2*len) {
        val lhs = maptermlist.take(len)
        val rhs = maptermlist.drop(len)
        if (Forall2((x : Type, y : Type) => x == y, lhs.map(_.typ), rhs.map(_.typ)))
          (mapprg, List(mk_raw_con_equation(lhs,rhs).typesubst(tysubst)))
        else throw
          Typeerror(List(lformat("~A do not have the right types as arguments of (multi) equation", maptermlist)))
      }
      else throw
          Typeerror(List(lformat("~A are not the right number of arguments in equation", maptermlist)))
    } else {
        // Slow path: the equation is stated extensionally on the applied terms, universally
        // quantified over all fresh argument variables and guarded by the conjunction of
        // restrictions.
        val fullrestr = mk_t_f_conjunction(for(flist <- argrestrlis) yield (mk_t_f_conjunction(flist)))
        // Each mapped term is applied to the fresh variables group by group, e.g. f mapped to g
        // gives g(x1, x2)(y) for two curried groups.
        val maptermlist_ext = for(mapterm <- maptermlist) yield
          (argmaplis.foldLeft(mapterm)((extterm, argmapli) => Ap(extterm, argmapli.flatMap(_._2))))
       val qvars = for(argmapli <- argmaplis; x <- argmapli; y <- x._2) yield y
        val instbody =
          // A result sort with its own equality lambda uses the lambda's body with the applied
          // terms substituted; the lambda's parameter types must match those terms.
          if(optmappedso.isDefined && optmappedso.get.eqexpr != GlobalSig.true_op) {
            val eqfma = optmappedso.get.eqexpr
            if(eqfma.vl.map(_.typ) != maptermlist_ext.map(_.typ))
              throw Typeerror(List(lformat("Different sorts in ~A and ~A", eqfma.vl, maptermlist_ext)))
            else eqfma.lambdaexpr.subst_expr_reduce(eqfma.vl, maptermlist_ext, true, false)
          }
          else {
            // Without such an equality the same component-wise equation as on the fast path is
            // built, with the same length and type checks.
            val (len, tysubst) = optmappedso match {
              case Some(mappedso) =>
                (mappedso.maptypelist.length, mappedso.typevars.zip(finalrestype.typeargs).toMap)
              case _ => (1, Map[TyOv, Type]())
            }
            if (maptermlist.length != 2*len)
              throw Typeerror(List(lformat("~A are not the right number of arguments in equation",
                maptermlist)))
            val lhs = maptermlist.take(len)
            val rhs = maptermlist.drop(len)
            if (!Forall2((x : Type, y : Type) => x == y, lhs.map(_.typ), rhs.map(_.typ)))
              throw Typeerror(List(lformat("~A do not have the right types as arguments of (multi) equation",
                maptermlist)))
            mk_raw_con_equation(lhs,rhs).typesubst(tysubst)
          }
        (mapprg, List(All(qvars, if(fullrestr == GlobalSig.true_op) instbody else Imp(fullrestr, instbody))))
    }
  }

  /**
   * Full mapping of an application. Arguments are mapped left to right, their programs composed in
   * that order, and their terms flattened. The function symbol then picks the case: function
   * modification, if-then-else, equation, operation, or a function that is itself an expression.
   */
  def ap_hmap_ap(hmap : Sigmap) = {
    val mapprgtermlist = termlist.map((term : Expr) => term.ap_hmap(hmap))
    val mapprg = mapprgtermlist.foldLeft(None:Option[PExpr])((prg, pa) => mkcompound(prg, pa._1))
    val maptermlist = FlatMapCopy((x:(Option[PExpr], List[Expr])) => x._2)(mapprgtermlist)
    val maptermtypes =  maptermlist.map(_.typ)
    val fc = fct

    // Function modification, if-then-else and equations mirror the simple mapping but carry the
    // argument program along.
    if(fc.opp && fc.opsym == GlobalSig.modfunsym) {
      ApplyMapping.ap_hmap_modfun(fc, mapprgtermlist, mapprg)
    }
    else if(fc.iteopp) {
      ap_hmap_ite(mapprgtermlist, mapprg)
    }
    else if(fc.eqopp) {
      val ty = termlist.head.typ
      if (ty.funtypep) ap_hmap_holeq(ty, mapprg, maptermlist, hmap)
      else if (ty.tyovp) if (maptermlist.length == 2)
        (mapprg, List(mkeq(maptermlist.head, maptermlist.tail.head)))
      else throw Typeerror("ap_hmap for fully polymorphic equation did not give two terms")
      else ap_hmap_foleq(ty.tyco, ty.typeargs, mapprg, maptermlist, hmap)
    }
    else if(fc.instopp) {
      //an operation can be mapped to expressions as well as to procedures
      val mapops = fc match {
        // An operation can map to expressions or procedures; expression targets get the instance's
        // type variables bound to mapped types.
        case i@InstOp(op : Op, _) =>
          val (tyvs, tyts) = i.inst
          //If the type on the right hand side is a product type, it should not be decomposed.
          val mtyts = tyts.map((tyt : Type) => mktupty(tyt.ap_hmap(hmap.sortmap)))
          val tysub = tyvs.zip(mtyts).toMap
          // An operation without entry in opmap maps to itself as an expression.
          val rawmappedops = hmap.opmap.getOrElse(op, List(Isexpr(op.toInstOp)))
          for(rawmappedop <- rawmappedops) yield rawmappedop match {
            case Isexpr(mapexp) => Isexpr(mapexp.typesubst(tysub))
            case mapproc : Isproc => mapproc }
        case _ => List(Isexpr(fc))
      }

      // Procedure target: mapped arguments split into value and var parameters, and outputs plus
      // any result go into fresh variables, which become the mapped terms. For op f with a result,
      // newouts = r :: outs and the program is r := p(vals; vars; outs). The argument program runs
      // first, then the programs of all targets in order.
      val progexprlist = for(mapop <- mapops) yield mapop match {
        case Isexpr(mapexp) => (None, List(mkap(mapexp, maptermlist)))
        case Isproc(mapproc) =>
          val procty = mapproc.proctype
          val valtys = procty.mvalueparams
          val vartys = procty.mvarparams
          val restype = procty.resulttype
          val no_returnval = restype == GlobalSig.unit_type
          val outtys = if(no_returnval) procty.moutparams
            else restype :: procty.moutparams
          // The argument types must equal the value parameter types followed by the var parameter
          // types.
          if(maptermtypes != valtys ::: vartys) throw Typeerror(List("Internal error: Arguments " + maptermlist +
            " have different type than value + var-parameters of procedure " + mapproc))
          val (valparams, origvarparams) = maptermlist.splitAt(valtys.length)
          // When split_varparams_vars yields assignments, they run as one parallel assignment
          // before the call.
          val (varparams, asgs) = ApplyMapping.split_varparams_vars(origvarparams, Nil, hmap)
          val optvarparamsasg = if (asgs.nonEmpty) Some(Parasg1(asgs))  else None
          val newouts = hmap.gen_and_add_actvars_for_types(outtys)
          if(no_returnval) (Some(mkcompoundb1(optvarparamsasg,
            mkcall(mapproc, Apl(valparams, varparams, newouts)))), newouts)
          else (Some(mkcompoundb1(optvarparamsasg, Parasg1(List(Asg(newouts.head,
            mkcall(mapproc, Apl(valparams, varparams, newouts.tail))))))), newouts)
      }
      (mkcompound(
        mapprg,
        progexprlist.foldLeft(None:Option[PExpr])((prg, pa) => mkcompound(prg, pa._1))),
        FlatMapCopy((x:(Option[PExpr], List[Expr])) => x._2)(progexprlist))
    }
    else {
      // The function itself is an expression here; it is mapped, and every resulting function must
      // be a function type whose argument types match the mapped arguments before it is applied.
      val (fctprog, fctexprs) = fc.ap_hmap(hmap)
      if(mapprg.isEmpty && fctprog.isEmpty && List(fc) == fctexprs && termlist == maptermlist) (None, List(this))
      else {
        if(!fctexprs.forall(_.typ.funtypep))
          throw Typeerror(List("Mapping function " + fc + " gives " + fctexprs.filterNot(_.typ.funtypep) +
            " without function types"))
        if(fctexprs.exists(e => e.typ.typelist != maptermtypes)) {
          val illegalfctexprs = fctexprs.filter(e => e.typ.typelist != maptermtypes)
          throw Typeerror(List(lformat("Incompatible types applying ~A: ~A on ~A: ~A", illegalfctexprs,
            illegalfctexprs.flatMap(_.typ.typelist), maptermlist, maptermtypes)))
        }
        (mkcompound(mapprg, fctprog), fctexprs.map(fctexpr => mkap(fctexpr, maptermlist)))
      }
    }
  }

  /**
   * Core of the full mapping: returns an optional program that must run before the expressions,
   * together with the mapped expressions.
   */
  def ap_hmap_expr(hmap : Sigmap) : (Option[PExpr], List[Expr]) = this match {
    // Number and string literals are kept unmapped.
    case InstOp(_ : Numint, _) => (None, List(this))
    case InstOp(_ : Numstring, _) => (None, List(this))
    case i@InstOp(op, _) =>
      val (tyvs, tyts) = i.inst
      //If the type on the right hand side is a product type, it should not be decomposed.
      val mtyts = tyts.map((tyt : Type) => mktupty(tyt.ap_hmap(hmap.sortmap)))
      val tysub = tyvs.zip(mtyts).toMap
      // Both the program and the expressions of the mapped operation get the type instance
      // substituted.
      op.ap_hmap_op(hmap) match { case (optprog, exprs) =>
          (optprog.map(_.tysubst(tysub)), exprs.map(_.tysubst(tysub)))
      }
    case xov : Xov => (None, xov.ap_hmap_xov(hmap))
    case ap@Ap(fct, termlist) =>
      ap_hmap_ap(hmap)

    // Variables of restricted sorts get their restriction as a premise: all x. phi with x mapped
    // to x1, x2 becomes all x1, x2. r(x1, x2) -> phi'.
    case All(varl, fma) => {
      val allbody = fma.ap_hmap_fma(hmap)
      val mappedvars = varl.map (hmap getOrElseError _)
      val vmaps = varl zip mappedvars
      val restrs = vmaps.map(vmap =>  restr_for_type(vmap._1.typ,Some(vmap), hmap))
      val restr = mk_t_f_conjunction(restrs)
      (None, List(All(mappedvars.flatten,
        if(restr == GlobalSig.true_op) allbody else Imp(restr, allbody))))
    }

    //Restrictions already contained in the body are not added again
    case Ex(varl, fma) =>
      val exbody = fma.ap_hmap_fma(hmap)
      val mappedvars = varl.map (hmap getOrElseError _)
      val vmaps = varl zip mappedvars
      val restrs = vmaps.flatMap(vmap =>  restr_for_type(vmap._1.typ,Some(vmap), hmap).split_conjunction)
      // detdifference drops restriction conjuncts already among the body's conjuncts, so ex x.
      // (r(x) & phi) does not repeat r.
      val restrestrs = detdifference(restrs, exbody.split_conjunction)
      (None, List(Ex(mappedvars.flatten,
        if(restrestrs.isEmpty) exbody else mk_t_f_conjunction(restrestrs ::: List(exbody)))))

    case Lambda(varl, lambdaexpr) => {
      val lambdabody = lambdaexpr.ap_hmap(hmap)
      val mappedvars = varl.map (hmap getOrElseError _)
      val vmaps = varl zip mappedvars
      val restrs = vmaps.map(vmap =>  restr_for_type(vmap._1.typ,Some(vmap), hmap))
      val restr = mk_t_f_conjunction(restrs)
      // Lambdas are only mapped when no restriction and no program arise; otherwise a Typeerror is
      // raised.
      if(restr == GlobalSig.true_op) {
        if(lambdabody._1.isDefined)
          throw Typeerror(List("Programs in lambda-body not yet implemented"))
        (None, lambdabody._2.map(bodyexpr => Lambda(mappedvars.flatten, bodyexpr)))
      } else throw Typeerror(List("Restrictions in lambda-body not yet implemented"))
    }

    // Dynamic logic formulas take any produced program into the formula, so no program is returned
    // for them.
    case Boxe(prg, fma, ex) => (None, ap_hmap_dl(hmap, Boxe))
    case Diae(prg, fma, ex) => (None, ap_hmap_dl(hmap, Diae))
    case Sdiae(prg, fma, ex) => (None, ap_hmap_dl(hmap, Sdiae))
    case b: Rgbox0 =>
      (None, ap_hmap_rgboxdia(hmap, isRgbox = true))
    case b: Rgdia0 =>
      (None, ap_hmap_rgboxdia(hmap, isRgbox = false))
    case Laststep => (None, List(this))
    case LastExc(None) => (None, List(this))
    case LastExc(Some(op)) => (None, List(LastExc(Some(op.ap_hmap_partialop(hmap)))))

    case p@Prime(_) =>
      val mappedvs = p.vari.ap_hmap_xov(hmap)
      (None, mappedvs.map(x => Prime(x)))
    case p@Dprime(_) =>
      val mappedvs = p.vari.ap_hmap_xov(hmap)
      (None, mappedvs.map(x => Dprime(x)))
    case Alw(_) => (None, ap_hmap_nx(hmap, Alw))
    case Ev(_) => (None, ap_hmap_nx(hmap, Ev))
    case Until(_, _) => (None, ap_hmap_un(hmap, Until))
    case Unless(_, _) => (None, ap_hmap_un(hmap, Unless))
    case Sustains(_, _) => (None, ap_hmap_un(hmap, Sustains))
    case Tlprefix(_, _) => (None, ap_hmap_un(hmap, Tlprefix))
    case Snx(_) => (None, ap_hmap_nx(hmap, Snx))
    case Wnx(_) => (None, ap_hmap_nx(hmap, Wnx))
    case Pall(_) => (None, ap_hmap_nx(hmap, Pall))
    case Pex(_) => (None, ap_hmap_nx(hmap, Pex))
    case Numexpr(numexpr) => {
      val res = numexpr.ap_hmap(hmap)
      //mapped variables are wrapped into Numexpr again
      (res._1, for(x <- res._2) yield if(x.xovp) Numexpr(x) else x)
    }
    case eb@Blocked => (None, List(eb))
    // Unlike the simple variant, the program is compared by reference here.
    case Varprogexpr(varl, prog) =>
      val mapprg = prog.ap_hmap_pexpr(hmap)
      val mappedvars = varl.flatMap(hmap getOrElseError _)
      if ((prog eq mapprg) && (varl==mappedvars)) (None, List(this)) else (None, List(Varprogexpr(mappedvars, mapprg)))
    case Star(_) => (None, ap_hmap_nx(hmap, Star))
    case old@OldXov(x) =>
      (None, for(y <- x.ap_hmap_xov(hmap)) yield OldXov(y))
  }

  /** The diamond <prog> fma, a composition (a;b) split up into <a><b> fma. */
  def make_split_dia(prog : PExpr, fma : Expr) : Expr = prog match {
    // (a; (b; c)) phi becomes <a><b><c> phi, splitting both compositions.
    case Comp(prog1, prog2) => make_split_dia(prog1, make_split_dia(prog2, fma))
    case _ => Diae(prog, fma, default_dia)
  }

  def ap_hmap(hmap : Sigmap) : MapResult = {
    // Like ap_hmap_expr, but a single boolean result with a program is returned as nested diamonds
    // without a program; everything else passes through.
    val res = ap_hmap_expr(hmap)
    val (optprog1, resphis1) = res
    //in order to split (a;b)phi up into (a)(b)phi if phi has been mapped to a single formula.
    if(resphis1.length == 1 && optprog1.nonEmpty && (resphis1.head.typ eq GlobalSig.bool_type))
      (None, List(make_split_dia(optprog1.get, resphis1.head)))
    else res
  }

  /**
   * The simple path never yields a program, so its result is paired with None.
   */
  def ap_hmap_expr_both(hmap : Sigmap, simple : Boolean) : MapResult =
    if(simple) (None : Option[PExpr], ap_simplehmap(hmap)) else ap_hmap(hmap)

  /**
   * Returns the single mapped expression; a mapping that gives none or several throws a Typeerror.
   */
  def apply_mapping_expr_simple(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : Expr = {
   val r = apply_mapping(mapping, genvars, actvars)
    if(r._2.length == 1) r._2.head
    else throw Typeerror("apply_mapping_expr_simple can only map simple Exprs")
  }

  /**
   * Returns the program, Skip when none arose, and the mapped expressions.
   */
  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov])  : (PExpr, List[Expr]) = {
    // Simplicity is decided from the mapping's symbol maps and program operations before any
    // Sigmap exists.
    val simple = is_simple_mapping(mapping.extsymmaplist, mapping.progopli)
    //Program operations are removed first, so that the free variables of the mapped
    //expression are determined correctly
    val obj = if(!mapping.progopli.isEmpty) RemoveProgops.removeProgopsFma(this, genvars, mapping.progopli)
      else this
    // The Sigmap is built from the variables of the expression after program operations are
    // removed.
    val hmap = mapping.toSigMap(obj.allvars, genvars, actvars)
    val res = obj.ap_hmap_expr_both(hmap, simple)
    (if(res._1.isEmpty) Skip else res._1.get, res._2)
  }

  /**
   * The result is always a diamond; a formula needing no program becomes <skip> phi.
   */
  def apply_mapping_fma(mapping : Mapping, genvars : List[Xov], actvars : List[Xov])  : Expr =
    if(typ eq GlobalSig.bool_type) {
      val res = apply_mapping(mapping, genvars, actvars)
      Diae(res._1, res._2.head, default_dia)
    }
    else throw Typeerror(List("argument is no formula", "type error in apply-mapping-on-fma"))

  def apply_mapping_lambdaresiduum(mapping : Mapping, genvars : List[Xov], actvars : List[Xov])  : Expr = {
      // Builds the Sigmap from this expression's variables and maps through ap_hmap_domain.
      val hmap = mapping.toSigMap(allvars, genvars, actvars)
      val simple = is_simple_hmap(hmap, mapping.progopli)
      ap_hmap_domain(hmap, simple)
  }

  def apply_mapping_domain(mapping : Mapping, genvars : List[Xov], actvars : List[Xov])  : Expr = {
      // Same construction as apply_mapping_lambdaresiduum: Sigmap from this expression's
      // variables, then ap_hmap_domain.
      val hmap = mapping.toSigMap(allvars, genvars, actvars)
      val simple = is_simple_hmap(hmap, mapping.progopli)
      ap_hmap_domain(hmap, simple)
  }

  /**
   * A lambda keeps its variables' restrictions conjoined before the mapped body, without conjuncts
   * the body already has; nested lambdas recurse. Other expressions are mapped as one formula,
   * simply or fully.
   */
  def ap_hmap_domain(hmap : Sigmap, simple : Boolean) : Expr = this match {
    case Lambda(varl, lambdaexpr) => {
      val lbody = lambdaexpr.ap_hmap_domain(hmap, simple)
      val mappedvars = varl.map (hmap getOrElseError _)
      val vmaps = varl zip mappedvars
      val restrs = vmaps.flatMap(vmap =>  restr_for_type(vmap._1.typ,Some(vmap), hmap).split_conjunction)
      val restrestrs = detdifference(restrs, lbody.split_conjunction)
      Lambda(mappedvars.flatten,
        if(restrestrs.isEmpty) lbody else mk_t_f_conjunction(restrestrs ::: List(lbody)))
    }
    case _ =>
      if(simple) this.ap_simplehmap_fma(hmap) else this.ap_hmap_fma(hmap)
  }
}
