/*
 * Turns ASM-style programs (PExpr) into formulas. con gives a clash-freeness condition, rel
 * relates the values before and after the program, asg says whether a program assigns a variable
 * at given arguments, and dep and ndep track what an assignment reads. testclashfree parses sample
 * programs in a loaded specification and builds a map giving each assigned variable fresh argument
 * variables. It then prints con and rel for each program. Each ClashfreeRule instance keeps
 * mutable pats and forbs lists, and fresh-variable steps prepend to them, so names made later
 * avoid names made earlier in the same instance. Every assigned variable a case reaches must have
 * an entry in the argument map, because HashMap apply throws on a missing key.
 */
package kiv.prog

import scala.collection.mutable.HashMap
import scala.collection.mutable.HashSet

import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Primitive._
import kiv.util.ListFct._
import kiv.expr._
import kiv.expr.OpXovConstrs._
import kiv.expr.FormulaPattern._
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.util.Typeerror
import kiv.prog.{Abort, Assign, Call, Choose, Comp, Forall, If, Let, Por, Parasg1, Skip, Spar, Vardecl, Vdecl}

object testclashfree {

   /**
    * Loads a unit and declares the extra variables that the sample programs and the primed names
    * need. It then runs con and rel on each program in progs.
    */
   def main(args : Array[String]) {
     import kiv.printer.Prettyprint._

     kiv.fileio.file.cd("?/lib/basic")
     //load unit list-dup

     import kiv.project.{WorkOnUnit, Specname}

     // The spec's specvars take part in the pools of pattern variables used for fresh names below.
     val devinfo = WorkOnUnit.workonunit(Specname("list-dup"), false);
     val sp = devinfo.rdvg.get_spec_dvg("list-dup")

     val funvs = Parse.parse_any("variables f,g,h : list -> list;", List(), GlobalSig.readcurrentsig)
     val Funvs = Parse.parse_any("variables F,G,H : list -> (list -> list);", List(), GlobalSig.readcurrentsig)
     val funvs2 = Parse.parse_any("variables fn,gn,hn : nat -> nat;", List(), GlobalSig.readcurrentsig)
     val funvs3 = Parse.parse_any("variables f',g',h' : list -> list;", List(), GlobalSig.readcurrentsig)
     val funvs4 = Parse.parse_any("variables fn',gn',hn' : nat -> nat;", List(), GlobalSig.readcurrentsig)
     val xprime = Parse.parse_any("variables x' : list;", List(), GlobalSig.readcurrentsig)
     // spvars collects every declared variable plus the spec variables. The rel instance uses it
     // as its pattern pool, while the con instance gets only sp.specvars.
     val spvars = xprime.asInstanceOf[List[Xov]]:::funvs.asInstanceOf[List[Xov]]:::Funvs.asInstanceOf[List[Xov]]:::funvs2.asInstanceOf[List[Xov]]:::funvs3.asInstanceOf[List[Xov]]:::funvs4.asInstanceOf[List[Xov]]:::sp.specvars

     def parse_prg(str : String) = Parse.parse_prog(str, List(), GlobalSig.readcurrentsig)


     val prog1 = parse_prg("f(y) := a + x")

     val prog1a = parse_prg("f(y) := a + x \\||s h(z) := a + x")

     val prog1b = parse_prg("f(y) := a + x \\||s f(z) := x")

     val prog1c = parse_prg("f(y) := a + x; g(z) := y \\||s g(z) := a + x")

     val prog2 = parse_prg("choose y with true in f(y) := a + x")

     val prog3 = parse_prg("forall y with true do f(y) := a + x")

     val prog4a = parse_prg("if x = y then x := y else {f(x) := a + x \\||s f(y) := x}")

     val prog6a = parse_prg("{if x = y then x := y else f(x) := a + x} \\||s f(y) := x")

     val progif = parse_prg("if x = y then x := y else f(x) := a + x")

     val progconp = parse_prg("{gn(m0) := m; fn(n) := n0} \\||s fn(n + 1) := m1")
     val progconp2 = parse_prg("{gn(m0) := m; fn(gn(n)) := n0} \\||s fn(n + 1) := m1")

     // Only prog6a is processed; put other samples into this list to run them.
     val progs = List(prog6a)

     progs.foreach((prog) => {
         println("Program = " + pp(prog))

         // fs are the assigned variables. forbs starts with every variable of the program, so that
         // fresh argument variables clash with none of them.
         val fs = prog.asgv
         var forbs = prog.allvars
         var pats = prog.vars
         val fs_fargs_map = new HashMap[Xov, List[Xov]]
         for (f <- fs) {
           // A function-typed f gets one fresh variable per argument type, and a sort-typed f gets
           // none. For example, f : list -> list gets one list variable.
           val tys = if (!f.typ.sortp) f.typ.typelist else List()
           val newvs = Variables.get_new_vars_for_types(tys, tys.map(_ => false), spvars, forbs, true)
           // Prepending keeps the variables of the next f distinct from those already made.
           forbs = newvs:::forbs; pats = newvs:::pats
           fs_fargs_map += (f -> newvs)
         }

         val confma = new ClashfreeRule(pats, forbs, sp.specvars, fs_fargs_map).con(prog, fs_fargs_map)
         println("con = " + pp(confma))
         println

         // Needs the primed versions (f', fn', …) to be declared, which is why funvs3 and funvs4
         // are parsed above.
         val primedfs = fs.map(mkprimedxov)
         val relfma = new ClashfreeRule(pats, forbs, spvars, fs_fargs_map).rel(prog, fs, primedfs, fs_fargs_map)
         println("rel = " + pp(relfma))
         println
       })
   }

   /**
    * Appends a quote to the name and looks up that variable. Any failure of the lookup is turned
    * into a Typeerror that names the unprimed variable.
    */
   def mkprimedxov(x : Xov) = {
     try {
       mkxov(Symbol(x.xovsym.name+"'"))
     }
     catch { case e:Throwable => throw Typeerror(List("Cannot find primed variable for " + x.xovsym.name)) }
   }
 }

/**
 * pats and forbs are mutated by con, asg and rel whenever they create fresh variables.
 * fs_fargs_map0 is read only by the program-level ndep.
 */
class ClashfreeRule(var pats : List[Xov],
                    var forbs : List[Xov],
                    val specvars : List[Xov],
                    fs_fargs_map0 : HashMap[Xov, List[Xov]]) {

  import GlobalSig._
  import FormulaFct._
  import Exprfuns._
  import ClashfreeRule._

  /**
   * Stays false, so asg's Comp case uses the dep-based encoding.
   */
  var use_ndep = false

  /**
   * Returns f unchanged when it is not a function and there are no arguments. It builds an
   * application only when the argument types equal the parameter types exactly, e.g. f : list ->
   * list with [x : list] gives f(x); any other combination throws.
   */
  def mk_ap(f : Expr, fargs : List[Expr]) =
    if (!f.typ.funtypep && fargs.isEmpty) f else
    if (f.typ.funtypep && f.typ.typelist == fargs.map(_.typ)) new Ap(f, fargs)
    else throw Typeerror(List(Prettyprint.lformat("Illegal application of ~A on ~A",f, fargs)))

  /**
   * Computes the set of variables on which f depends in R
   */
  def dep(R : PExpr, f : Xov) : HashSet[Xov] = R match {
    // Reads the free variables of f's whole assignment term, or gives the empty set when this
    // parallel assignment does not assign f.
    case Parasg1(assignlist) =>
      val fasg = assignlist.find(_.vari == f)
      if (!fasg.isEmpty) {
        val (fargs, t) = args_rhs_of_asg(fasg.get)
        SetOf(fasg.get.termAsExpr.free)
      } else SetOf(Nil)
    case Comp(prog1, prog2) =>
      val dep2 = dep(prog2, f)
      // prog2 reads what prog1 left behind, so each variable in dep2 is traced back through prog1.
      // Example: prog1 is x := a and prog2 is f := x; dep2 is {x}, dep(prog1, x) is {a}, and the
      // result is {x, a}.
      UnionMap(dep(prog1,f) ++ dep2,
        (x : Xov) => dep(prog1, x) , dep2)
    case If(bxp, prog1, prog2) =>
      // The free variables of the condition count as dependencies, since they decide which branch
      // assigns f.
      SetOf(bxp.toExpr.free) ++ dep(prog1, f) ++ dep(prog2, f)
    case Call(_, apl) =>
      // variables passed as var parameters, together with the
      // variables of their access forms
      val gsargs : List[(Xov, List[Expr])] = apl.avarparams.map(split_accessform)
      val gs = fsts(gsargs)
      // When f is a var parameter, f depends on the free variables of every access-form argument,
      // not only those of f's own access form.
      if (gs.contains(f)) SetOf(FreeVars.free_exprlist(snds(gsargs).flatten)) else SetOf(Nil)
    case Let(vdl,prog) =>
      // Adds the free variables of each non-random initializer; random declarations (rvardeclp)
      // add nothing.
      UnionMap(dep(prog,f),
        (x : Vdecl) => { if (x.rvardeclp) SetOf(Nil) else SetOf(x.termAsExpr.free)}, vdl)
    case Skip => SetOf(Nil)
    case Abort => SetOf(Nil)
    case Choose(choosevl, bxp, prog, prog2) =>
      SetOf(bxp.free) ++ dep(prog,f) ++ dep(prog2,f)
    case Forall(forallvl, bxp, prog, _) =>
      SetOf(bxp.free) ++ dep(prog,f)
    case Spar(prog1, prog2) =>
      dep(prog1,f) ++ dep(prog2,f)
    case Por(prog1, prog2) =>
      dep(prog1,f) ++ dep(prog2,f)
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

  /**
   * Formula that holds if the expression e reads g at the arguments gargs
   */
  def ndep(e : Expr, g : Xov, gargs : List[Xov]) : Expr = e match {
    // A plain variable never reads g at arguments.
    case _ : Xov => false_op
    case Ap(h,el) =>
      val argdep = mk_t_f_disjunction(el.map((x) => ndep(x, g ,gargs)))
      // An application of g itself reads g exactly when its arguments equal gargs componentwise.
      // The result is joined with reads inside the arguments.
      if (h == g) mk_t_f_dis(mk_t_f_con_equation(el,gargs), argdep)
      else argdep
    // Variables bound inside the expression become existential, because a read by any instance
    // counts.
    case All(vl,bdy) => Ex(vl, ndep(bdy, g, gargs))
    case Ex(vl, bdy) => Ex(vl, ndep(bdy, g, gargs))
    case Lambda(vl, bdy) => Ex(vl, ndep(bdy, g, gargs))
    case _ => throw Typeerror(List("ndep:Illegal expression " + this))
  }

  /**
   * Lifts ndep on expressions to the program R and the assigned variable f
   */
  def ndep(R : PExpr, g : Xov, gargs : List[Xov], f : Xov) : Expr = (R : @unchecked) match {
    case Parasg1(assignlist) =>
      val fasg = assignlist.find(_.vari == f)
      if (!fasg.isEmpty) {
        val (fargs, rhs) = args_rhs_of_asg(fasg.get)
        // Conjoins ndep over the argument terms of f's assignment; the right-hand side rhs is not
        // examined.
        mk_t_f_conjunction(fargs.map((x) => ndep(x,g,gargs)))
      }
      else false_op
    case Comp(prog1, prog2) =>
      val (dep1, dep2) = (ndep(prog1, g, gargs, f), ndep(prog2, g, gargs, f))
      val hs = prog1.asgvars
      // Indirect reads: prog1 assigns some h that f's arguments read, and h's assignment reads g.
      // fs_fargs_map0 must hold an entry for every h assigned by prog1.
      val dep3 = mk_t_f_disjunction(
        hs.map((h) => {val hargs = fs_fargs_map0(h)
                       mk_t_f_con(ndep(prog1, h, hargs, f), ndep(prog1, g, gargs, h))}))
      mk_t_f_dis(dep1, mk_t_f_dis(dep2 , dep3))
    case If(bxp, prog1, prog2) =>
      // Builds a conditional formula, so the branch chosen by bxp decides the result.
      Ite(bxp.toExpr, ndep(prog1, g, gargs, f), ndep(prog2,g,gargs,f))
    case Call(_, apl) =>
      val hsandargs = apl.avarparams.map(split_accessform)
      val hs = fsts(hsandargs)
      val optfandargs = hsandargs.find(_._1 == f)
      if (!optfandargs.isEmpty) {
        val fargs = optfandargs.get._2
        mk_t_f_conjunction(fargs.map((x) => ndep(x,g,gargs)))
      }
      else false_op
    case Let(vdl,prog) =>
      val deps = UnionMap(dep(prog,f),
             (x : Vdecl) => { if (x.rvardeclp) SetOf(Nil) else SetOf(x.termAsExpr.free)}, vdl)
      val ts = vdl.flatMap((x) => if (x.rvardeclp) Nil else List(x.termAsExpr))
      // Conjoins over the non-random initializer terms only; deps is not used in the result.
      mk_t_f_conjunction(for (x <- ts) yield ndep(x,g,gargs))
    case Skip => false_op
    case Abort => false_op
    case Choose(choosevl, bxp, prog, prog2) =>
      val (bxpdep, p1dep, p2dep) = (ndep(bxp, g,gargs), ndep(prog,g,gargs,f), ndep(prog2,g,gargs,f))
      // Some choice reads g in the guard or the body, or else the alternative branch reads it.
      mk_t_f_dis(Ex(choosevl, mk_t_f_dis(bxpdep, p1dep)), p2dep)
    case Forall(forallvl, bxp, prog, _) =>
      val (bxpdep, pdep) = (ndep(bxp, g, gargs), ndep(prog,g,gargs,f))
      // Some iteration instance reads g in its guard or its body.
      Ex(forallvl, mk_t_f_dis(bxpdep, pdep))
    case Spar(prog1, prog2) =>
      val (p1dep,p2dep) = (ndep(prog1,g,gargs,f), ndep(prog2, g, gargs, f))
      mk_t_f_dis(p1dep, p2dep)
    case Por(prog1, prog2) =>
      val (p1dep,p2dep) = (ndep(prog1,g,gargs,f), ndep(prog2, g, gargs, f))
      mk_t_f_dis(p1dep, p2dep)
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }


  // formula that holds if R assigns to f at the arguments fargs
  def asg(R : PExpr, f : Xov, fargs : List[Xov]) : Expr = R match {
    case Parasg1(assignlist) =>
      val fasg = assignlist.find(_.vari == f)
      if (!fasg.isEmpty) {
        val (args, rhs) = args_rhs_of_asg(fasg.get)
        // The assignment's argument types must equal those of fargs. A plain assignment has no
        // arguments, so fargs must be empty for it.
        if (args.map(_.typ) == fargs.map(_.typ))
          mk_t_f_con_equation(args, fargs)
        else throw Typeerror(List("Illegal assignment " + fasg.get))
      }
      else false_op
    case Comp(prog1, prog2) =>
      val asg1 = asg(prog1, f, fargs)
      val asg2 = asg(prog2, f, fargs)
      if (use_ndep) { // encoding based on ndep instead of dep
        val prog1asg = prog1.asgvars
        mk_t_f_dis(mk_t_f_dis(asg1, asg2),
                   mk_t_f_disjunction(prog1asg.map((g) => {
                         val gargs = ???
                         mk_t_f_con(asg(prog1, g, gargs), ndep(prog2, g, gargs, f))
                   })))
      }
      else if (dep(prog2,f).exists((x) => prog1.asgv.contains(x)))
             if (R.asgv.contains(f)) true_op else false_op
      else
      mk_t_f_dis(asg1, asg2)
    // Assigns f at fargs in whichever branch the condition picks.
    case If(bxp, prog1, prog2) => mk_t_f_ite(bxp.toExpr, asg(prog1, f, fargs), asg(prog2, f, fargs))
    case Call(_, apl) =>
      // the var parameter whose access form assigns to f
      val optfandargs = apl.avarparams.map(split_accessform).find(_._1 == f)
      if (!optfandargs.isEmpty) {
        val args = optfandargs.get._2
        if (args.map(_.typ) == fargs.map(_.typ))
          mk_t_f_con_equation(args, fargs)
        else throw Typeerror(List("Illegal var parameter " +
                 (if (args.isEmpty) optfandargs.get._1
                  else mk_ap(optfandargs.get._1, optfandargs.get._2))))
      }
      else false_op
    case Let(vdl,prog) =>
      // critvars are let variables that occur free in some initializer. They are renamed to fresh
      // ones so that the existential over the let variables does not capture them.
      val critvars = detintersection_eq(vdl.map(_.vari),
                                        vdl.flatMap((x) => if (x.rvardeclp) Nil else x.termAsExpr.free))
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      forbs = newvars ::: forbs
      pats = newvars ::: pats

      val newvdl = vdl.map((x) =>
        if (x.rvardeclp) x
        else new Vardecl(x.vari, x.termAsExpr.replace(critvars, newvars, false)))
      val (rvds, vds) = newvdl.partition(_.rvardeclp)
      mk_t_f_ex_simp(for (x <- newvdl) yield x.vari, 
                     mk_t_f_con(mk_t_f_con_equation(for (x <- vds) yield x.vari, for (x <- vds) yield x.termAsExpr), 
                                (asg(prog,f, fargs))))
    case Skip => false_op
    case Abort => false_op
    case Choose(choosevl, bxp, prog, prog2) =>
      val prog1fma = mk_t_f_ex_simp(choosevl,
                             mk_t_f_con(bxp, asg(prog, f, fargs)))
      // With Abort as the alternative, only the chosen branch can assign. Otherwise the
      // alternative counts when no value satisfies bxp.
      if (prog2==Abort) prog1fma
      else mk_t_f_dis(prog1fma, mk_t_f_con(mk_t_f_all_simp(choosevl, (mk_t_f_neg(bxp))), asg(prog2, f, fargs)))
    case Forall(forallvl, bxp, prog, _) =>
      // Some iteration instance that satisfies the guard assigns f at fargs.
      mk_t_f_ex_simp(forallvl,
         mk_t_f_con(bxp, asg(prog, f, fargs)))
    case Spar (prog1,prog2) =>
      // Either side may assign f, so the results are joined by disjunction; Por uses the same
      // shape.
      mk_t_f_dis(asg(prog1, f, fargs), asg(prog2, f, fargs))
    case Por(prog1, prog2) =>
      mk_t_f_dis(asg(prog1, f, fargs), asg(prog2, f, fargs))
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

  /* Clash-freeness condition for R: no two parallel parts of R assign to the
   * same variable at the same arguments. */
  def con(R:PExpr, f_fargs_map : HashMap[Xov, List[Xov]]) : Expr = R match {
    case Parasg1(assignlist) =>
      true_op
    case Comp(prog1, prog2) =>
      val mod1 = prog1.asgv

      // Values prog1 may change are renamed to fresh copies in prog2's condition, so the two
      // parts' conditions do not share those names.
      val newmod1 = DefNewSig.new_xov_list(mod1, pats, forbs, true)
      forbs = newmod1:::forbs
      pats = newmod1:::pats

      val modf_fargs_map = new HashMap[Xov, List[Xov]]()  ++ newmod1.zip(mod1.map(f_fargs_map(_)))

      mk_t_f_con(con(prog1,f_fargs_map),
                 con(prog2, f_fargs_map).replace(mod1,newmod1,false))
    case If(bxp, prog1, prog2) =>
      mk_t_f_ite(bxp.toExpr, con(prog1,f_fargs_map), con(prog2,f_fargs_map))
    case Call(_, _) =>
      true_op
    case Let(vdl,prog) =>
      val critvars = detintersection_eq(vdl.map(_.vari),
                                        vdl.flatMap((x) => if (x.rvardeclp) Nil else x.termAsExpr.free))
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      forbs = newvars:::forbs; pats = newvars:::pats

      val newvdl = vdl.map((x) =>
        if (x.rvardeclp) x
        else new Vardecl(x.vari, x.termAsExpr.replace(critvars, newvars, true)))
      val newprog = prog.replace_prog(critvars, newvars, true)
      val (rvds, vds) = newvdl.partition(_.rvardeclp)
      // The let variables are universally quantified, and the body's condition is required only
      // under their defining equations.
      All(for (x <- newvdl) yield x.vari,
        mk_t_f_imp(mk_t_f_con_equation(for (x <- vds) yield x.vari, for (x <- vds) yield x.termAsExpr), 
                   con(newprog,f_fargs_map)))
    case Skip => true_op
    case Abort => true_op               // not abort means nothing bad happened
    case Choose(choosevl, bxp, prog, prog2) =>
      val prog1fma = mk_t_f_all_simp(choosevl,
                               mk_t_f_imp(bxp, con(prog,f_fargs_map)))
      if (prog2==Abort) prog1fma
      else mk_t_f_con(prog1fma, mk_t_f_imp(mk_t_f_all_simp(choosevl, mk_t_f_neg(bxp)), con(prog2,f_fargs_map)))
    case Forall(forallvl, bxp, prog, _) =>
      // new versions of forallvl
      val newvs1 = DefNewSig.new_xov_list(forallvl, pats, forbs, true)
      forbs = newvs1:::forbs; pats = newvs1:::pats
      val newvs2 = DefNewSig.new_xov_list(forallvl, pats:::newvs1, forbs:::newvs1, true)
      forbs = newvs2:::forbs; pats = newvs2:::pats

      val (bxp1,bxp2)  =
        (bxp.replace(forallvl, newvs1, true),
         bxp.replace(forallvl, newvs2, true))
      val fs = prog.asgv

      // for each f assigned in prog the formula asg(prog, f, fargs), where fargs
      // are the extra arguments given by f_fargs_map
      val asgs = for (f <- fs) yield asg(prog, f, f_fargs_map(f))
      val (asgs1,asgs2) =
        (asgs.map(_.replace(forallvl,newvs1,true)),
         asgs.map(_.replace(forallvl,newvs2,true)))
      val args_for_fs = (for (f <- fs) yield f_fargs_map(f))

      // For each assigned f there are no two distinct instances that both satisfy the guard and
      // both assign f at the same fargs. Example: in forall y with true do f(y) := a + x with
      // fargs [y0], the copies give y1 = y0 and y2 = y0 together with y1 ≠ y2. That cannot hold,
      // so the negated existential is true.
      mk_t_f_con(mk_t_f_all_simp(forallvl, mk_t_f_imp(bxp, con(prog,f_fargs_map))),
                mk_t_f_conjunction_simp(
                   Map4((f : Xov,
                         fargs : List[Xov],
                         fasg1 : Expr,
                         fasg2 : Expr) =>

                     mk_t_f_neg(mk_t_f_ex_simp(newvs1:::newvs2:::fargs,
                                       mk_t_f_conjunction(Neg(mk_con_equation(newvs1,newvs2)) ::
                                                         bxp1::fasg1::bxp2::fasg2:: List()))),
                     fs, args_for_fs, asgs1, asgs2)))
    case Spar(prog1, prog2) =>
      val fs = R.asgv
      val args_for_fs = for (f <- fs) yield f_fargs_map(f)
      // Both sides must be clash-free, and no f may be assigned by both at the same fargs. For
      // prog1b, f(y) := a + x ||s f(z) := x asks that no y0 satisfies both y = y0 and z = y0.
      mk_t_f_con(mk_t_f_con(con(prog1, f_fargs_map), con(prog2, f_fargs_map)),
                mk_t_f_conjunction_simp(Map2(
                  (f : Xov, fargs : List[Xov]) =>
                  mk_t_f_neg(mk_t_f_ex_simp(fargs, mk_t_f_con_simp(asg(prog1,f,fargs),
                                                        asg(prog2,f,fargs)))), fs, args_for_fs)))

    case Por(prog1, prog2) =>
      // Only one branch of a Por runs, so no cross check between the branches is made.
      mk_t_f_con(con(prog1, f_fargs_map), con(prog2, f_fargs_map))
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

  // relational encoding of R: relates the values fs before R to the values pfs after R
  def rel(R:PExpr, fs : List[Xov], pfs : List[Expr], f_fargs_map : HashMap[Xov,List[Xov]]) : Expr = R match {
    case Parasg1(assignlist) =>
      val (asgs, rasgs) = assignlist.partition(_.asgp)
      val rasgvs = rasgs.map(_.vari)
      // Random assignments (those failing asgp) are existentially quantified and get no equation.
      // An assigned f gets pf = its right-hand side, and an unassigned f gets pf = f.
      mk_t_f_ex(rasgvs,
         mk_conjunction(FlatMap2((f : Xov, pf : Expr) => {
           // The position is found with reference equality (eq), so f must be the same Xov
           // instance as the assignment's variable.
           val pos = asgs.indexWhere(_.vari eq f)
           if (rasgvs.contains(f)) Nil else
           if (pos==(-1)) List(Eq(pf, f)) else List(Eq(pf, asgs(pos).termAsExpr))}, fs, pfs)))

    case Comp(prog1, prog2) =>
      val dfs = DefNewSig.new_xov_list(fs, pats, forbs, true)
      // The argument map is copied under the intermediate names dfs, because prog2's encoding
      // looks up arguments for dfs rather than fs.
      val df_fargs_map = new HashMap[Xov, List[Xov]]() ++ dfs.zip(fs.map(f_fargs_map(_)))
      dfs:::forbs; dfs:::pats
      mk_t_f_ex_simp(dfs,
        mk_t_f_con(rel(prog1, fs,dfs, f_fargs_map), rel(prog2, dfs,pfs, df_fargs_map)))
    case If(bxp, prog1, prog2) =>
      mk_t_f_ite(bxp.toExpr, rel(prog1,fs,pfs,f_fargs_map), rel(prog2,fs,pfs,f_fargs_map))
    case Call(_, _) =>
      throw Typeerror(List("No relational encoding for calls"))
    case Let(vdl,prog) =>
      val letvars = for (x <- vdl) yield x.vari
      val critvars = detintersection_eq(letvars,
                                        vdl.flatMap((x) => if (x.rvardeclp) Nil else x.term.vars))
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      forbs = newvars:::forbs; pats = newvars:::pats

      val newvdl = vdl.map((x) =>
        if (x.rvardeclp) x
        else new Vardecl(x.vari, x.termAsExpr.replace(critvars, newvars, true)))
      val newprog = prog.replace_prog(critvars, newvars, true)
      val (rvds, vds) = newvdl.partition(_.rvardeclp)
      // Existentially quantifies the let variables, which are bound by their equations to the
      // renamed initializers.
      mk_t_f_ex(letvars,
        mk_t_f_con(mk_t_f_con_equation(for (x <- vds) yield x.vari, for (x <- vds) yield x.termAsExpr),
                   rel(newprog,fs,pfs,f_fargs_map)))
    // Skip keeps every value; Abort has no final state, so its relation is false.
    case Skip => mk_con_equation(pfs, fs)
    case Abort => false_op
    case Choose(choosevl, bxp, prog, prog2) =>
      val prog1fma = mk_t_f_ex_simp(choosevl,
            mk_t_f_con(bxp, rel(prog,fs,pfs,f_fargs_map)))
      if (prog2==Abort) prog1fma
      else mk_t_f_dis(prog1fma, mk_t_f_con(mk_t_f_all_simp(choosevl, mk_t_f_neg(bxp)), rel(prog2,fs,pfs,f_fargs_map)))
    case Forall(forallvl, bxp, prog, _) =>
      val vltypes = forallvl.map(_.typ)
      // Each f gets a function variable F whose extra leading arguments are the iteration
      // variables. For f : list -> list and forallvl [y : list], F has type list -> (list ->
      // list), as declared for F, G, H above.
      val Ftys = fs.map((f) => Type.mkfuntype(vltypes,f.typ))      // types of new function vars
      val Fs = Variables.get_new_vars_for_types(Ftys, Ftys.map((x) => false), specvars, forbs, true)
      // Fsx = F(forallvl) is the post-value of f that the instance for those iteration values
      // computes.
      val Fsx = Fs.map((F) => new Ap(F, forallvl))
      Fs:::forbs
      val args_for_fs = (for (f <- fs) yield f_fargs_map(f)) // for each f, its list of new vars
      mk_t_f_ex_simp(Fs,
       mk_t_f_con(mk_t_f_all(forallvl, mk_t_f_imp(bxp, rel(prog,fs,Fsx,f_fargs_map))),
        mk_t_f_conjunction_simp(
           Map3((f : Xov, pf : Expr, Fx : Expr) => {
             val fargs = f_fargs_map(f)
             val asgf =  asg(prog, f, f_fargs_map(f))

             val fy = if (fargs.isEmpty) f else mk_ap(f,fargs)
             val pfy = if (fargs.isEmpty) pf else new Ap(pf, fargs)
             val Fxy = if (fargs.isEmpty) Fx else new Ap(Fx, fargs)

             // At each fargs, pf takes the value of some instance whose guard holds and which
             // assigns f there. If no instance assigns f there, pf keeps the initial value of f.
             mk_t_f_all(fargs,
               mk_t_f_con(
                 // if prog can terminate after one iteration, so can iteration of F
                 mk_t_f_all_simp(forallvl, 
                   mk_t_f_imp(
                     mk_t_f_con(bxp, asgf),
                     Eq(pfy,Fxy))),
                 // ... and if iterating prog cannot terminate, F iteration terminates on
                 // initial state
                 mk_t_f_imp(
                   mk_t_f_all_simp(forallvl,
                     mk_t_f_imp(bxp, mk_t_f_neg(asgf))),
                   Eq(pfy, fy))))
           }, fs, pfs, Fsx))))
    case Spar(prog1, prog2) =>
      val fs1 = DefNewSig.new_xov_list(fs, pats, forbs, true)
      val (forbs1,pats1) = (fs1:::forbs, fs1:::pats)
      val fs2 = DefNewSig.new_xov_list(fs, pats1, forbs1, true)
      fs2:::forbs1
      // fs1 and fs2 hold the results of the two sides run from the same start state. pf takes f1
      // wherever prog1 assigns f at fargs, and otherwise takes f2.
      mk_t_f_ex_simp(fs1:::fs2,
      mk_t_f_con(mk_t_f_con(rel(prog1, fs, fs1, f_fargs_map),
                          rel(prog2, fs, fs2, f_fargs_map)),
        mk_t_f_conjunction_simp(
           Map4((f : Xov,
                 f1 : Xov,
                 f2 : Xov,
                 pf : Expr) => {
             val fargs = f_fargs_map(f)
             val pf_args = if (fargs.isEmpty) pf else mk_ap(pf,fargs)
             val f1_args = if (fargs.isEmpty) f1 else mk_ap(f1,fargs)
             val f2_args = if (fargs.isEmpty) f2 else mk_ap(f2,fargs)
            mk_t_f_all(fargs, Eq(pf_args,
                              mk_t_f_ite(asg(prog1, f, fargs),f1_args,f2_args)))
          }, fs, fs1, fs2, pfs))))
    case Por(prog1, prog2) =>
      // Either branch may produce the final state.
      mk_t_f_dis(rel(prog1, fs, pfs, f_fargs_map), rel(prog2, fs, pfs, f_fargs_map))
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

}

object ClashfreeRule {

  /**
   * Builds a new mutable set from the list.
   */
  def SetOf(x: List[Xov]) = HashSet[Xov]()++=x
  def UnionMap[A](init : HashSet[Xov], f : A => HashSet[Xov], li : Iterable[A]) =
            // Starts from init and adds f(x) for each element; ++ yields a new set at each step.
            li.foldLeft(init)((s, x) => f(x) ++ s)

  // eg, for f(a)(b) returns (f, free variables of a and b)
  def split_accessform(e : Expr) : (Xov, List[Xov]) = e match {
    // A plain variable has no arguments. For nested applications, the free variables are collected
    // left to right, so those of a come before those of b in f(a)(b).
    case f:Xov => (f, List())
    case Ap(fc,termlist) => val (x,vs) = split_accessform(fc)
                            (x, (vs:::FreeVars.free_exprlist(termlist)))
    case _ => throw Typeerror(List("Illegal accessform" + e))
  }

  def args_rhs_of_asg(asg : Assign) =
    // A random assignment yields no arguments and true in place of a right-hand side.
    if (!asg.asgp) (List(), GlobalSig.true_op) else {
      val (lhs, rhs) = (asg.vari, asg.termAsExpr)
      // Recognises an update written as modfun(f, a1, …, an, v), whose first argument is the
      // assigned variable itself, and returns the middle arguments and the last one. For example,
      // the terms [f, y, a + x] give ([y], a + x); any other form counts as a plain assignment
      // with no arguments.
      if (rhs.app && rhs.termlist.length>1 &&
          rhs.termlist.head == lhs &&
          rhs.fct.opp &&
          rhs.fct.opsym==GlobalSig.modfunsym) (rhs.termlist.init.tail, rhs.termlist.last)
      else (List(), rhs)
    }
}
