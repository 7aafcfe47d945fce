/*
 * Collects chosen kinds of nodes from a parsed but not yet type-checked expression tree: variables
 * (all of them or only the free ones), written types, number and string literals, annotations,
 * return statements, operators, procedures and metavariables. Each extractor matches on the
 * concrete node kind and concatenates its children's results in a fixed order, so duplicates are
 * kept. Program parts are handed to the PrePExpr methods of the same name, which come back here
 * for any expressions they embed. Most extractors throw a Typeerror at the node's location for a
 * node kind they do not list, so a new PreExpr case needs a branch in each of them; getAllPreProc
 * instead returns an empty list for anything it does not list.
 */
package kiv.parser

import kiv.expr._
import kiv.prog.Proc
import kiv.printer.Prettyprint
import kiv.util._
import kiv.util.ScalaExtensions._

/**
 * Mixed into PreExpr through the self-type, so every match below is on the concrete expression
 * node.
 */
trait PreExprExtractFct {
  this: PreExpr =>

  /**
   * A plain expression yields just itself; callers such as the PreRgbox branches call
   * getAllPreExprs on a variable list to get the expressions to recurse into.
   */
  def getAllPreExprs: List[PreExpr] = List(this)

  /**
   * Starts with no bound variables, so a PreXov is reported unless a PreLambda, PreAll or PreEx
   * inside this expression binds it.
   */
  def getFreePreXovs : List[PreXov] = getFreePreXovs(List())

  /**
   * boundXovs only grows at PreLambda, PreAll and PreEx. A PreXov is dropped when its xov is in
   * the list, compared with contains, whatever its other fields hold. Example: for all x over f(x,
   * y), starting from an empty list, x is added to the bound list, so only y's PreXov comes back.
   */
  def getFreePreXovs(boundXovs : List[Xov]): List[PreXov] =
    this match{
      case preXov @ PreXov(xov, _, _) => if(boundXovs contains xov) List() else List(preXov)
      // Polymorphic variables and metavariables are never reported as free.
      case PrePolyXov(_, _, _) => List()
      case PrePolyTermmv(_, _, _) => List()
      case _: PreExprMetaVariable => List()
      case _: NullaryPreExpr => List()
      case expr: UnaryPreExpr => expr.fma.getFreePreXovs(boundXovs)
      case expr: PrimedXov => expr.fma.getFreePreXovs(boundXovs)
      case expr: BinaryPreExpr => expr.fma1.getFreePreXovs(boundXovs) ++ expr.fma2.getFreePreXovs(boundXovs)
      case expr: PreWPFma => expr.fma.getFreePreXovs(boundXovs) ++ expr.prog.getFreePreXovs(boundXovs)
      // The vl entries are searched as occurrences under the current boundXovs and are not added
      // to the bound list.
      case PreRgbox(_, vl, rely, guar, inv, prog, fma, _, _) =>
        rely.getFreePreXovs(boundXovs) ++ guar.getFreePreXovs(boundXovs) ++ inv.getFreePreXovs(boundXovs) ++
          prog.getFreePreXovs(boundXovs) ++ fma.getFreePreXovs(boundXovs) ++
          vl.getAllPreExprs.flatMap(_.getFreePreXovs(boundXovs))
      case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, _, _) =>
        rely.getFreePreXovs(boundXovs) ++ guar.getFreePreXovs(boundXovs) ++ inv.getFreePreXovs(boundXovs) ++
          prog.getFreePreXovs(boundXovs) ++ run.getFreePreXovs(boundXovs) ++ fma.getFreePreXovs(boundXovs) ++
          vl.getAllPreExprs.flatMap(_.getFreePreXovs(boundXovs))
      case PreAp(fct, termlist) => fct.getFreePreXovs(boundXovs) ++ termlist.flatMap(_.getFreePreXovs(boundXovs))
      // Only the plain PreXovs of the binder's variable list are added to the bound list, so other
      // entries in that list bind nothing for the body.
      case PreLambda(_, vl:PreVl1, fma:PreExpr) => val newBoundXovs = Primitive.detunion_eq(boundXovs, extractXovs(vl.getAllPreExprs))
        fma.getFreePreXovs(newBoundXovs)
      case PreAll(_, vl:PreVl1, fma:PreExpr) => val newBoundXovs = Primitive.detunion_eq(boundXovs, extractXovs(vl.getAllPreExprs))
        fma.getFreePreXovs(newBoundXovs)
      case PreEx(_, vl:PreVl1, fma:PreExpr) => val newBoundXovs = Primitive.detunion_eq(boundXovs, extractXovs(vl.getAllPreExprs))
        fma.getFreePreXovs(newBoundXovs)
      case PreNumexpr(patnumexpr : PreExpr) => patnumexpr.getFreePreXovs(boundXovs)
      // Leaf nodes that hold no variables.
      case _: PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_, _)=> List()
      // As with PreRgbox, the variable list is searched as occurrences and binds nothing for prog.
      case PreVarprogexpr(_, vl:PreVl1, prog:PrePExpr, _) => vl.getAllPreExprs.flatMap(_.getFreePreXovs(boundXovs)) ++ prog.getFreePreXovs(boundXovs)
      // Fallback for node kinds not listed above; the message shows the pretty-printed node and
      // its runtime class name.
      case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getFreePreXovs", this), location)
    }


  /**
   * Keeps only the PreXov entries of getAllPreAnyXov, dropping PrePolyXov, and keeps bound
   * variables as well as free ones.
   */
  def getAllPreXov: List[PreXov] = getAllPreAnyXov.filterType[PreXov]

  /**
   * Unlike getFreePreXovs, this reports every variable occurrence, bound or not, including the
   * binder's own list, and keeps duplicates.
   */
  def getAllPreAnyXov: List[PreAnyXov] = {
    this match{
      case preXov: PreXov => List(preXov)
      case prePolyXov: PrePolyXov =>List(prePolyXov)
      // PrePolyTermmv is not counted as a variable here, although PrePolyXov is.
      case PrePolyTermmv(_, _, _) => List()
      case _: PreExprMetaVariable => List()
      case _: NullaryPreExpr => List()
      case expr: UnaryPreExpr => expr.fma.getAllPreAnyXov
      case expr: PrimedXov => expr.fma.getAllPreAnyXov
      case expr: BinaryPreExpr => expr.fma1.getAllPreAnyXov ++ expr.fma2.getAllPreAnyXov
      case expr: PreWPFma => expr.fma.getAllPreAnyXov ++ expr.prog.getAllPreAnyXov
      case PreRgbox(_, vl, rely, guar, inv, prog, fma, _, _) => rely.getAllPreAnyXov ++
        guar.getAllPreAnyXov ++ inv.getAllPreAnyXov ++ prog.getAllPreAnyXov ++ fma.getAllPreAnyXov ++
        vl.getAllPreExprs.flatMap(_.getAllPreAnyXov)
      case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, _, _) => rely.getAllPreAnyXov ++
        guar.getAllPreAnyXov ++ inv.getAllPreAnyXov ++ run.getAllPreAnyXov ++ prog.getAllPreAnyXov ++ fma.getAllPreAnyXov ++
        vl.getAllPreExprs.flatMap(_.getAllPreAnyXov)
      case PreAp(fct, termlist) => fct.getAllPreAnyXov ++ termlist.flatMap(_.getAllPreAnyXov)
      // For binders the body's variables come first, then those of the variable list.
      case PreLambda(_, vl:PreVl1, fma: PreExpr) => fma.getAllPreAnyXov ++ vl.patvarlist1.flatMap(_.getAllPreAnyXov)
      case PreAll(_, vl :PreVl1, fma: PreExpr) => fma.getAllPreAnyXov ++ vl.patvarlist1.flatMap(_.getAllPreAnyXov)
      case PreEx(_, vl :PreVl1, fma: PreExpr) => fma.getAllPreAnyXov ++ vl.patvarlist1.flatMap(_.getAllPreAnyXov)
      case PreNumexpr(patnumexpr: PreExpr) => patnumexpr.getAllPreAnyXov
      case _: PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_, _)=> List()
      case PreVarprogexpr(_, vl:PreVl1, prog:PrePExpr, _) => vl.patvarlist1.flatMap(_.getAllPreAnyXov) ++ prog.getAllPreAnyXov
      case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllPreAnyXov", this), location)
    }
  }

  /**
   * Collects the optional type written on each variable node; a variable without one adds nothing.
   * Example: x:nat beside an unannotated y gives a one-element list.
   */
  def getAllPreTypes: List[PreType] = this match{
    case PreXov(_, _, optPty) => optPty.toList
    case PrePolyXov(_, _, optPty) => optPty.toList
    case PrePolyTermmv(_, _, optPty) => optPty.toList
    case _: PreExprMetaVariable => List()
    case _: NullaryPreExpr => List()
    case expr: UnaryPreExpr => expr.fma.getAllPreTypes
    case expr: PrimedXov => expr.fma.getAllPreTypes
    case expr: BinaryPreExpr => expr.fma1.getAllPreTypes ++ expr.fma2.getAllPreTypes
    case expr: PreWPFma => expr.fma.getAllPreTypes ++ expr.prog.getAllPreTypes
    case PreRgbox(_, vl, rely, guar, inv, prog, fma, _, _) => rely.getAllPreTypes ++ guar.getAllPreTypes ++
      inv.getAllPreTypes ++ prog.getAllPreTypes ++ fma.getAllPreTypes ++ vl.getAllPreExprs.flatMap(_.getAllPreTypes)
    case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, _, _) => rely.getAllPreTypes ++ guar.getAllPreTypes ++ inv.getAllPreTypes ++
      run.getAllPreTypes ++ prog.getAllPreTypes ++ fma.getAllPreTypes ++ vl.getAllPreExprs.flatMap(_.getAllPreTypes)
    case PreAp(fct, termlist) => fct.getAllPreTypes ++ termlist.flatMap(_.getAllPreTypes)
    case PreLambda(_, vl:PreVl1, fma:PreExpr) => fma.getAllPreTypes ++ vl.patvarlist1.flatMap(_.getAllPreTypes)
    case PreAll(_, vl:PreVl1, fma:PreExpr) => fma.getAllPreTypes ++ vl.patvarlist1.flatMap(_.getAllPreTypes)
    case PreEx(_, vl:PreVl1, fma:PreExpr) => fma.getAllPreTypes ++ vl.patvarlist1.flatMap(_.getAllPreTypes)
    case PreNumexpr(patnumexpr: PreExpr) => patnumexpr.getAllPreTypes
    case _: PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_, _)=> List()
    case PreVarprogexpr(_, vl:PreVl1, prog:PrePExpr, _) => vl.patvarlist1.flatMap(_.getAllPreTypes) ++ prog.getAllPreTypes
    case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllPreTypes", this), location)
  }

  /**
   * Collects number literal nodes; unlike the variable extractors, it does not search binder
   * variable lists or the vl of PreRgbox and PreRgdia.
   */
  def getAllPreNumint: List[PreNumint] = {
    this match{
      case preNumint : PreNumint => List(preNumint)
      // Variables and metavariables cannot hold literals.
      case PreXov(_, _, _) | PrePolyXov(_, _, _) | PrePolyTermmv(_, _, _) | _: PreExprMetaVariable => List()
      case _: NullaryPreExpr => List()
      case expr: UnaryPreExpr => expr.fma.getAllPreNumint
      case expr: PrimedXov => expr.fma.getAllPreNumint
      case expr: BinaryPreExpr => expr.fma1.getAllPreNumint ++ expr.fma2.getAllPreNumint
      case expr: PreWPFma => expr.fma.getAllPreNumint ++ expr.prog.getAllPreNumint
      case PreRgbox(_, _, rely, guar, inv, prog, fma, _, _) => rely.getAllPreNumint ++ guar.getAllPreNumint ++
        inv.getAllPreNumint ++ prog.getAllPreNumint ++ fma.getAllPreNumint
      case PreRgdia(_, _, rely, guar, inv, run, prog, fma, _, _) => rely.getAllPreNumint ++ guar.getAllPreNumint ++ inv.getAllPreNumint ++
        run.getAllPreNumint ++ prog.getAllPreNumint ++ fma.getAllPreNumint
      case PreAp(fct, termlist) => fct.getAllPreNumint ++ termlist.flatMap(_.getAllPreNumint)
      // Only the body is searched; the variable list is ignored.
      case PreLambda(_, _: PreVl, fma:PreExpr) => fma.getAllPreNumint
      case PreAll(_, _: PreVl, fma:PreExpr) => fma.getAllPreNumint
      case PreEx(_, _: PreVl, fma:PreExpr) => fma.getAllPreNumint
      case PreNumexpr(patnumexpr: PreExpr) => patnumexpr.getAllPreNumint
      case _: PreOp | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_, _)=> List()
      case PreVarprogexpr(_, _: PreVl, prog:PrePExpr, _) => prog.getAllPreNumint
      case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllPreNumint", this), location)
    }
  }

  /**
   * Mirrors getAllPreNumint for string literals, so PreNumint now counts as a leaf with nothing to
   * report.
   */
  def getAllPreNumstring: List[PreNumstring] = {
    this match{
      case preNumstring : PreNumstring => List(preNumstring)
      case PreXov(_, _, _) | PrePolyXov(_, _, _) | PrePolyTermmv(_, _, _) | _: PreExprMetaVariable => List()
      case _: NullaryPreExpr => List()
      case expr: UnaryPreExpr => expr.fma.getAllPreNumstring
      case expr: PrimedXov => expr.fma.getAllPreNumstring
      case expr: BinaryPreExpr => expr.fma1.getAllPreNumstring ++ expr.fma2.getAllPreNumstring
      case expr: PreWPFma => expr.fma.getAllPreNumstring ++ expr.prog.getAllPreNumstring
      case PreRgbox(_, _, rely, guar, inv, prog, fma, _, _) => rely.getAllPreNumstring ++ guar.getAllPreNumstring ++
        inv.getAllPreNumstring ++ prog.getAllPreNumstring ++ fma.getAllPreNumstring
      case PreRgdia(_, _, rely, guar, inv, run, prog, fma, _, _) => rely.getAllPreNumstring ++ guar.getAllPreNumstring ++
        inv.getAllPreNumstring ++ run.getAllPreNumstring ++ prog.getAllPreNumstring ++ fma.getAllPreNumstring
      case PreAp(fct, termlist) => fct.getAllPreNumstring ++ termlist.flatMap(_.getAllPreNumstring)
      case PreLambda(_, _: PreVl, fma:PreExpr) => fma.getAllPreNumstring
      case PreAll(_, _: PreVl, fma:PreExpr) => fma.getAllPreNumstring
      case PreEx(_, _: PreVl, fma:PreExpr) => fma.getAllPreNumstring
      case PreNumexpr(patnumexpr: PreExpr) => patnumexpr.getAllPreNumstring
      case _: PreOp | PreNumint(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_, _)=> List()
      case PreVarprogexpr(_, _: PreVl, prog:PrePExpr, _) => prog.getAllPreNumstring
      case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllPreNumstring", this), location)
    }
  }

  /**
   * Nothing is reported at the expression level itself; expressions only route the search into
   * their program parts, with the program searched before the formula in PreWPFma.
   */
  def getAllPreAnnotations: List[PreAnnotated] = this match{
    case expr: PreWPFma => expr.prog.getAllPreAnnotations ++ expr.fma.getAllPreAnnotations
    case _: NullaryPreExpr => List()
    case _:PreAnyXov => List()
    case _: PreExprMetaVariable => List()   //must be a PreExpr - no recursion
    case _: PrimedXov => List()  // must be a PreXov - no recursion
    case _: PreOp | PreTupUpd(_) | PreTupSel(_) |
        PreNumstring(_, _, _) | PreNumint(_, _, _)  | PreLastExc(_, _) => List()
    case expr: UnaryPreExpr => expr.fma.getAllPreAnnotations
    // Any PreBinder is searched only through its body.
    case expr: PreBinder => expr.fma.getAllPreAnnotations
    case expr : BinaryPreExpr =>  expr.fma1.getAllPreAnnotations ++ expr.fma2.getAllPreAnnotations 
    case PreAp(fct, termlist) => fct.getAllPreAnnotations ++ termlist.flatMap(_.getAllPreAnnotations)
    case PreNumexpr(patnumexpr) => patnumexpr.getAllPreAnnotations
    case PreRgbox(_, _, rely, guar, inv, prog, fma, _, _) => rely.getAllPreAnnotations ++ guar.getAllPreAnnotations ++ inv.getAllPreAnnotations ++ prog.getAllPreAnnotations ++ fma.getAllPreAnnotations
    case PreRgdia(_, _, rely, guar, inv, run, prog, fma, _, _) => rely.getAllPreAnnotations ++ guar.getAllPreAnnotations ++ inv.getAllPreAnnotations ++ run.getAllPreAnnotations ++ prog.getAllPreAnnotations ++ fma.getAllPreAnnotations
    // Only the program of a PreVarprogexpr is searched; its variable list is skipped.
    case PreVarprogexpr(_, _, prog, _) => prog.getAllPreAnnotations
    case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllPreAnnotations", this), location)
  }

  /**
   * Has the same shape as getAllPreAnnotations, but collects return statements from the program
   * parts.
   */
  def getAllPreReturns: List[PreReturnProg] = this match{
    case expr: PreWPFma => expr.prog.getAllPreReturns ++ expr.fma.getAllPreReturns
    case _: NullaryPreExpr => List()
    case _:PreAnyXov => List()
    case _: PreExprMetaVariable => List()   //must be a PreExpr - no recursion
    case _: PrimedXov => List()  // must be a PreXov - no recursion
    case _: PreOp | PreTupUpd(_) | PreTupSel(_) |
         PreNumstring(_, _, _) | PreNumint(_, _, _)  | PreLastExc(_, _) => List()
    case expr: UnaryPreExpr => expr.fma.getAllPreReturns
    case expr: PreBinder => expr.fma.getAllPreReturns
    case expr : BinaryPreExpr =>  expr.fma1.getAllPreReturns ++ expr.fma2.getAllPreReturns
    case PreAp(fct, termlist) => fct.getAllPreReturns ++ termlist.flatMap(_.getAllPreReturns)
    case PreNumexpr(patnumexpr) => patnumexpr.getAllPreReturns
    case PreRgbox(_, _, rely, guar, inv, prog, fma, _, _) => rely.getAllPreReturns ++ guar.getAllPreReturns ++ inv.getAllPreReturns ++ prog.getAllPreReturns ++ fma.getAllPreReturns
    case PreRgdia(_, _, rely, guar, inv, run, prog, fma, _, _) => rely.getAllPreReturns ++ guar.getAllPreReturns ++ inv.getAllPreReturns ++ run.getAllPreReturns ++ prog.getAllPreReturns ++ fma.getAllPreReturns
    case PreVarprogexpr(_, _, prog, _) => prog.getAllPreReturns
    case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllPreReturns", this), location)
  }

  /**
   * Collects operator nodes in tree order. The PreOp case must stay first so that an operator is
   * returned even if it would also match a later case.
   */
  def getAllPreOp: List[PreOp] = this match{
    case preOp: PreOp => List(preOp)
    case _:PreAnyXov => List()
    case _: PreExprMetaVariable => List()
    // PreLastExc is left out of this leaf list on purpose; it is handled at the end because it can
    // carry an operator.
    case _: NullaryPreExpr | PreNumstring(_, _, _) | PreNumint(_, _, _) | PreTupUpd(_) | PreTupSel(_) => List()
    case PreNumexpr(patnumexpr) => patnumexpr.getAllPreOp
    case expr: UnaryPreExpr => expr.fma.getAllPreOp
    case expr: PrimedXov => expr.fma.getAllPreOp
    case  expr: BinaryPreExpr =>  expr.fma1.getAllPreOp ++ expr.fma2.getAllPreOp
    case expr: PreWPFma => expr.fma.getAllPreOp ++ expr.prog.getAllPreOp
    // Unlike the other extractors, this one lists fma first and rely last; callers that depend on
    // order see it this way.
    case PreRgbox(_, vl, rely, guar, inv, prog, fma, _, _) => fma.getAllPreOp ++ guar.getAllPreOp ++ inv.getAllPreOp ++
      prog.getAllPreOp ++ rely.getAllPreOp ++ vl.getAllPreExprs.flatMap(_.getAllPreOp)
    case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, _, _) => fma.getAllPreOp ++ guar.getAllPreOp ++ inv.getAllPreOp ++
      run.getAllPreOp ++ prog.getAllPreOp ++ rely.getAllPreOp ++ vl.getAllPreExprs.flatMap(_.getAllPreOp)
    // fct's operators are queried a second time through flatMap together with the arguments; that
    // works because a PreOp yields just itself. Example: f(x, g(y)) with f and g as operators
    // gives [f, g].
    case  PreAp(fct, termlist) => (fct.getAllPreOp ++ termlist).flatMap(_.getAllPreOp)
    // The same trick adds the operators found in the binder's variable list after those found in
    // the body.
    case PreLambda(_, vl: PreVl, fma:PreExpr) => (fma.getAllPreOp ++ vl.patvarlist1).flatMap(_.getAllPreOp)
    case PreAll(_, vl: PreVl, fma:PreExpr) => (fma.getAllPreOp ++ vl.patvarlist1).flatMap(_.getAllPreOp)
    case PreEx(_, vl: PreVl, fma:PreExpr) => (fma.getAllPreOp ++ vl.patvarlist1).flatMap(_.getAllPreOp)
    case PreVarprogexpr(_, vl: PreVl, prog:PrePExpr, _) => vl.patvarlist1.flatMap(_ .getAllPreOp) ++ prog.getAllPreOp
    // The optional entry counts only when it is a PreOp; entries of any other kind are dropped.
    case PreLastExc(_, opt) => opt.toList.collect { case op: PreOp => op }
    case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllPreOp", this), location)
  }

  /**
   * Descends only into PreWPFma, PreRgbox, PreRgdia and PreVarprogexpr; every other node returns
   * empty without recursing, so a program under, for example, a PreAp or a quantifier is not
   * searched. knownProcs is passed down unchanged.
   */
  def getAllPreProc(knownProcs : Map[String, Proc]) : List[PreProc] = this match {
    case expr: PreWPFma =>
      expr.prog.getAllPreProc(knownProcs) ++ expr.fma.getAllPreProc(knownProcs) ++ expr.exceptions.getAllPreProc(knownProcs)
    // Order: the program first, then the formulas, then the exceptions part.
    case PreRgbox(_, _, rely, guar, inv, prog, fma, exceptions, _) => prog.getAllPreProc(knownProcs) ++
      List(rely, guar, inv, fma).flatMap(_.getAllPreProc(knownProcs)) ++ exceptions.getAllPreProc(knownProcs)
    case PreRgdia(_, _, rely, guar, inv, run, prog, fma, exceptions, _) =>
      prog.getAllPreProc(knownProcs) ++ List(rely, guar, inv, run, fma).flatMap(_.getAllPreProc(knownProcs)) ++ exceptions.getAllPreProc(knownProcs)
    case PreVarprogexpr(_, _, prog, _) =>
      prog.getAllPreProc(knownProcs)
    case _ => List()
  }

  /**
   * Collects metavariables: PrePolyTermmv and PreExprMetaVariable nodes themselves, plus a PreOpmv
   * held inside a PreLastExc.
   */
  def getAllMetaVars: List[PreMetaVariable] =
    this match {
      case PreXov(_, _, _) => List()
      case PrePolyXov(_, _, _) => List()
      case x: PrePolyTermmv => List(x)
      case x: PreExprMetaVariable => List(x)
      case _: NullaryPreExpr => List()
      case expr: UnaryPreExpr => expr.fma.getAllMetaVars
      case expr: PrimedXov => expr.fma.getAllMetaVars
      case expr: BinaryPreExpr => expr.fma1.getAllMetaVars ++ expr.fma2.getAllMetaVars
      case expr: PreWPFma => expr.prog.getAllMetaVars ++ expr.fma.getAllMetaVars
      case PreRgbox(_, vl, rely, guar, inv, prog, fma, _, _) => rely.getAllMetaVars ++
        guar.getAllMetaVars ++ inv.getAllMetaVars ++ prog.getAllMetaVars ++ fma.getAllMetaVars ++
        vl.getAllPreExprs.flatMap(_.getAllMetaVars)
      case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, _, _) => rely.getAllMetaVars ++
        guar.getAllMetaVars ++ inv.getAllMetaVars ++ run.getAllMetaVars ++ prog.getAllMetaVars ++ fma.getAllMetaVars ++
        vl.getAllPreExprs.flatMap(_.getAllMetaVars)
      case PreAp(fct, termlist) => fct.getAllMetaVars ++ termlist.flatMap(_.getAllMetaVars)
      // Unlike the annotation and return extractors, a binder's variable list is searched here
      // too, since metavariables can appear in it.
      case binder: PreBinder => binder.vl.getAllMetaVars ++ binder.fma.getAllMetaVars
      case PreNumexpr(patnumexpr: PreExpr) => patnumexpr.getAllMetaVars
      // Must come before the general PreLastExc(_, _) case below, which would otherwise match
      // first and return empty.
      case PreLastExc(_, Some(mv: PreOpmv)) => List(mv)
      case _: PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_, _)=> List()
      case PreVarprogexpr(_, vl: PreVl, prog:PrePExpr, _) => vl.getAllMetaVars ++ prog.getAllMetaVars
      case _ => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '"+simpleClassName+"' in PreExpr.getAllMetaVars", this), location)
    }

  // variables of the given pre-expressions that are plain PreXovs
  private def extractXovs(preExprs : List[PreExpr]): List[Xov] = {
    // filterType keeps only the entries of type PreXov; other kinds of variable are skipped.
    val preXovs = preExprs.filterType[PreXov]
    for(x <- preXovs) yield x.xov
  }
}
