package kiv.prog

import kiv.spec.LabelRangedAssertions0
import kiv.util.Usererror
import kiv.util.Primitive._
import kiv.printer.Prettyprint
import kiv.expr._
//Hint: search for XXX to find places which need still to be completed

/******************* controlled variables **************************/


trait ReadvarsProg {
  this: Prog =>
  /*X all readvars functions return a subset of controlledvars  PROOF */

  def readvars(labassertions: List[LabelRangedAssertions0], specname: String) = rvars(this, labassertions, specname)
  /**
   * Expressions contribute all their free variables. Applications take the union over their parts.
   * Programs go through the per-construct cases.
   */
  private def rvars(pe : PExpr, labassertions: List[LabelRangedAssertions0], specname: String) : List[Xov] = pe match {
    case e:Expr => e.free  // variables if pe is an expression
    case pap:PAp => detunionmap_eq(rvars(_, labassertions, specname), pap.papexprs)   // union over application parts
                   // need to avoid accidental equality when unifying variable lists XXX
    case p:Prog => rvars_prog(p, labassertions , specname)
  }

  // for each program - all possible fctvar cases
  private def rvars_prog(prog : PExpr, labassertions: List[LabelRangedAssertions0], specname: String) : List[Xov] = prog match {
    /*  Perform a case destinction for all the program symbols.
     ***/

    case Skip | Abort | Throw0(_, _) => List()

    /*  The list of read variables for a conditional program is the union
    of its read variable in the branches.
    ***/

    case ai: AnyIf => detunion_eq(rvars(ai.bxp, labassertions, specname), detunion_eq(rvars(ai.prog1, labassertions, specname), rvars(ai.prog2, labassertions, specname)))

    /*  The same as for the conditional.
    ***/

    case aw: AnyWhile => detunion_eq(rvars(aw.bxp, labassertions, specname), rvars(aw.prog, labassertions, specname))

    /*  The read variables of a parallel assignment are those of its assigned terms.
    ***/

    case Parasg1(asgs) => asgs flatMap {
      // An ordinary assignment reads only its right-hand term. The assigned variable is not
      // counted.
      case Asg(_,t) => rvars(t, labassertions, specname)
      case Casg(_,p) => rvars(p, labassertions, specname)
      // This assignment form contributes no read variables.
      case Rasg(_) => Nil
    }

    /*  The read variables on an atomic program are the terms of the program which are disjoint unioned.
    ***/

    case Atomic(_,g,p) => detunion_eq(g.free, rvars(p, labassertions, specname))

    /*  The same as for atomic.
    ***/

    case Await(g) => g.free

    /*  The input to an explicit variable declaration is every read variable of the terms without the declared.
    ***/

    case let: AnyLet => (let.vdl flatMap  { case Vardecl(_, t) => rvars(t, labassertions, specname)
                            // Initializer terms keep all their variables. Declared variables are
                            // removed only from the body's read variables.
                            case Rvardecl(_) => Nil }) ++
                           detdifference_eq(rvars(let.prog, labassertions, specname), let.vdl map ( _.vari) )

    /*  More complicated: additionally the input of the first program we remove the assigned variables,
    to that we add all the inputs of the second program.
    ***/
    case choose: AnyChoose =>
      // The chosen variables are removed from the test and the first program. The second
      // program keeps all its variables.
      detunion_eq(detdifference_eq(detunion_eq(choose.simplebxp.free, rvars(choose.prog, labassertions, specname)), choose.choosevl),
        rvars(choose.prog2, labassertions, specname))

    /*  The same as for procedure calls.
    ***/

    case Call(_, apl) => rvars_apl(apl, labassertions, specname)
    // Handled like Call. The first component is ignored.
    case Precall(_, apl) => rvars_apl(apl, labassertions, specname)

    /*  Same as prcall plus every read variable of the boundvariable expression.
    ***/

    case Bcall(_, apl, cxp) => detunion_eq(rvars_apl(apl, labassertions, specname), cxp.free)

    /*  The union of each readvariables of each program.
    ***/

    case Comp(p1,p2) => detunion_eq(rvars(p1, labassertions, specname), rvars(p2, labassertions, specname))

    /*  The same as for composition.
    ***/

    case por: AnyPor => detunion_eq(rvars(por.prog1, labassertions, specname), rvars(por.prog2, labassertions, specname))

    /* The same as for prcall
    ***/

    case up:UnaryProg       => rvars(up.prog, labassertions, specname)

    /* As for the prcall, plus variable of the proof rule expression.
    ***/

    case Loop(p, cxp) => detunion_eq(rvars(p, labassertions, specname), cxp.free)

    /*  Looking at the input of the program p remove the bound variable and variable of positive weakness.
     He doesn't remove the input of the positive weakness expression, because of the strong requirements
     for the bound variables.
    ***/

    case Forall(vl, phi,p,mod) => detdifference_eq( detunion_eq(phi.free, rvars(p,labassertions,specname)), vl)

    // readvars of the substitution list exprs and of the program itself
    case Labeled3(_, _, _, substlist, optprog) => {
      // The vars of the substitution terms are taken, not only their free variables.
      val substvars = detunionmap_eq[Expr, Xov] (_.vars, substlist.sutermlist)
      optprog match {
        case Some(prog) => {
          detunion_eq(substvars, rvars(prog, labassertions, specname))
        }
        case None => substvars
      }
    }

    /*  Two lists of rules, one with a label one without.
    For both we have to consider the input of the contained expressions and
    the input of the program if it exists.
    ***/

    case Annotated (optlabel, _, assertionlist, optProg) =>

      val allAssertions = if (optlabel.isEmpty) {
        assertionlist
      } else {
        // Only the first entry for this spec whose label ranges contain the label is used. Its
        // assertions are added to the local ones.
        val optLabassertions = labassertions filter (_.specname == specname) find ( x => x.labelrangelist exists( x => x.containsLabel(optlabel.get) ))
        if (optLabassertions.isEmpty) {
          assertionlist
        } else {
          assertionlist ++ optLabassertions.get.assertions
        }
      }
      // With no label, or no matching entry, only the local assertions count.
      val assertionVars = detunionmap_eq[Assertion, Xov] (_.vars, allAssertions)
      optProg match {
        case Some(prog) => detunion_eq(assertionVars, rvars(prog, labassertions, specname))
        case None => assertionVars
      }

    // Try-catch programs have no read-variable rule and abort with a user error.
    case TryCatch(_, _) | Throw0(_, _) => throw new Usererror(List(Prettyprint.xformat("readvars not implemented for program ~A", prog)))

    // A return without a value reads nothing.
    case ReturnProg(_, optpe) => optpe.map(rvars(_, labassertions, specname)).getOrElse(List())
    // Parallel programs are not supported and abort with a user error.
    case _: AnyPar | _: IntPar => throw new Usererror(List(Prettyprint.xformat("readvars not implemented for program ~A", prog)))

    case Pblocked | Exprprog(_) => throw new Usererror(List(Prettyprint.xformat("readvars not implemented for program ~A", prog)))
  }

  /**
   * Out parameters that are plain variables read nothing. For other out expressions, the top
   * function variable is removed from their free variables.
   */
  private def rvars_apl(apl: Apl, labassertions: List[LabelRangedAssertions0], specname: String) : List[Xov] = {
    /* First, we have to remove the variables in the 'aout' parameterlist from the invocation free variables list */
    val readout = apl.aoutparams flatMap { case Xov(_,_,_) => Nil ; case f:Expr => remove(f.top_fctvar, f.free)}
    /* Then we take the readvars list from the parameter expressions of each kind and conjunct them */
                             apl.avalueparams.flatMap(rvars(_, labassertions, specname)) ++
                             apl.avarparams.flatMap(_.free) ++ readout
  }
}
