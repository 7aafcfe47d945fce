package kiv.dataasm.reductions

import kiv.dataasm.Calls
import kiv.dataasm.ExprOwnedBy
import kiv.dataasm.InvariantExpression
import kiv.dataasm.Utils
import kiv.expr._
import kiv.prog._
import kiv.util.Typeerror
import kiv.spec.{SophisticatedReductions, DataASMReductionOption, DataASMSpec7}
import kiv.printer.Prettyprint
import kiv.util.Usererror
import kiv.signature.GlobalSig
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._

/**
 * Infer atomic blocks for programs with mover-type annotations.
 */

//threadid must be a single Xov.
class AtomicityInference(private val moverPatterns : List[AtomicityInference.MoverPattern], private val threadid : Xov, private val options : List[DataASMReductionOption]) {
  def withLocalVariableOwnership(vars : List[Xov]) = 
    // Ownership patterns are appended. Because matches are combined by least upper bound, they can
    // only raise a mover type, never lower it.
    new AtomicityInference(moverPatterns:::vars.flatMap(AtomicityInference.ownershipMoverPattern), threadid, options)  
  def withLocalVariableOwnership(decl : Opdeclaration0, fullstate : List[Xov]) : AtomicityInference = {
    val decl_fpl = decl.declprocdecl.fpl
    // Value parameters are always local. Var and out parameters count as local only if they are
    // not variables of fullstate.
    val localVars = decl_fpl.fvalueparams:::detdifference_eq(decl_fpl.fvarparams:::decl_fpl.foutparams, fullstate)
    return withLocalVariableOwnership(localVars)
  }
  
  import AtomicityInference._
  private val sophisticatedp = options.contains(SophisticatedReductions)

  lazy val readExprMoverPatterns = moverPatterns.filterType[ReadExpressionMoverPattern]
  lazy val writeExprMoverPatterns = moverPatterns.filterType[WriteExpressionMoverPattern]
  lazy val atomicMoverPatterns = moverPatterns.filterType[AtomicMoverPattern]
  lazy val callMoverPatterns = moverPatterns.filterType[CallMoverPattern]

  def exprMoverType(expr : Expr, isWrite : Boolean) : AtomicMoverType = {
    val directMovertypes : List[AtomicMoverType] =
      // If several patterns match, their least upper bound wins, and the parts of expr are then
      // not examined.
      if (isWrite) writeExprMoverPatterns.flatMap(_.matches(expr)) else readExprMoverPatterns.flatMap(_.matches(expr))
    AtomicMoverType.least_upper_bound(directMovertypes) match {
      case Some(directMovertype) => directMovertype
      case None => expr match {
        // A variable with no matching pattern is a NoMover.
        case Xov(_, _, _) => NoMover
        case InstOp(_,_) => BothMover
        case Ap(op,params) => {
          // The operator is checked like a parameter, so an unmatched variable in operator
          // position makes the whole application a NoMover.
          val movertypes = exprMoverType(op, isWrite) :: params.map(exprMoverType(_, isWrite))
          AtomicMoverType.greatest_lower_bound(movertypes).get //movertypes is not empty, so no exception is thrown.
        }
        case _ => 
          throw Usererror(Prettyprint.xformat("Unknown expr ~A in AtomicityInference.exprMoverType.", expr))
      }
    }
  }

  def readMoverType(pexpr : PExpr) = pexpr match {
    case e : Expr => exprMoverType(e, false)
    case prog : Prog => throw Typeerror(Prettyprint.xformat("Error while calculating read mover type of expression: pexpr ~A is a Prog.", prog))
    case pap : PAp => throw Typeerror(Prettyprint.xformat("Error while calculating read mover type of expression: pexpr ~A is a PAp.", pap))
  }
  
  def writeMoverType(pexpr : PExpr) = pexpr match {
    case e : Expr => exprMoverType(e, true)
    case prog : Prog => throw Typeerror(Prettyprint.xformat("Error while calculating read mover type of expression: pexpr ~A is a Prog.", prog))
    case pap : PAp => throw Typeerror(Prettyprint.xformat("Error while calculating read mover type of expression: pexpr ~A is a PAp.", pap))
  }
  
  private def moverType(apl : Apl) : Option[AtomicMoverType] = {
    // Value parameters are only read, while var and out parameters are both read and written. An
    // empty parameter list yields Some(BothMover), since forall on an empty list is true.
    val movertypes : List[AtomicMoverType] = apl.avalueparamsAsExprs.map(readMoverType).flatMap(List(_)) ::: 
    			                  (apl.avarparams:::apl.aoutparams).flatMap(expr => List(readMoverType(expr), writeMoverType(expr)))
    			                  
    if (movertypes.forall(_ == BothMover)) Some(BothMover) else None
  }
  
  def moverType(vdecl : Vdecl) : AtomicMoverType = vdecl match {
    //Try to match vdecl with a move pattern first: var x := term
    case Vardecl(x, expr : Expr) => {
      // The declaration is presented as a one-element parallel assignment, so that atomic patterns
      // for assignments also apply to it.
      val letAsg = Parasg1(List(Asg(x, expr)))
      val matchedMoverType = AtomicMoverType.least_upper_bound(atomicMoverPatterns.flatMap(_.matches(letAsg)))
      
      //If nothing is matched, return the type of expr.
      matchedMoverType.getOrElse(readMoverType(expr))
    }
    case Vardecl(_, term) => throw Typeerror(Prettyprint.xformat("Error while calculating mover type of Vdecl: term ~A is not an Expr.", term))
    
    // A random declaration touches no shared state here and is always a BothMover.
    case Rvardecl(_) => BothMover
  }
    
  def inferIfAtomic(prog : PExpr) : Option[Atomic] = {
    val matchedMoverType = AtomicMoverType.least_upper_bound(atomicMoverPatterns.flatMap(_.matches(prog)))
    
    return for (mvType <- matchedMoverType) yield (prog match {
      // An existing block keeps its guard and body, and its mover type is joined with the
      // pattern's.
      case pr : Atomic => Atomic(AtomicMoverType.least_upper_bound(pr.movertype, mvType), pr.simplebxp, pr.prog)
      case _ => Atomic(mvType, GlobalSig.true_op, prog)
    })
  }

  /**
   * sameStepAdditionalMoverType is the mover type of work done in the same step just before prog.
   * It is folded by greatest lower bound into the first atomic statement only, and children that
   * start a new step get None.
   */
  def inferAtomicBlocks(prog : PExpr, decls : Map[Proc,Procdecl], calls : Calls, sameStepAdditionalMoverType : Option[AtomicMoverType] = None) : PExpr = {
    def rec(p : PExpr, s : Option[AtomicMoverType]) : PExpr = inferAtomicBlocks(p, decls, calls, s)
    // A matching atomic pattern takes priority over structural inference, so the parts of prog are
    // then not visited.
    inferIfAtomic(prog) match {
      case Some(atomic) => atomic
      case None => prog match {

      case Skip | Abort => Atomic(BothMover, GlobalSig.true_op, prog)
      case Labeled3(label, procname, optaction, substlist, Some(p)) => rec(p, sameStepAdditionalMoverType) match {
        case Atomic(movertype, guard, atomicProg) => Atomic(movertype, guard, Labeled3(label, procname, optaction, substlist, Some(atomicProg)))
        case newprog => Labeled3(label, procname, optaction, substlist, Some(newprog))
      }
      case Annotated(Some(label), optaction, assertionlist, Some(p)) => rec(p, sameStepAdditionalMoverType) match {
        case Atomic(movertype, guard, atomicProg) => Atomic(movertype, guard, Annotated(Some(label), optaction, assertionlist, Some(atomicProg)))
        case newprog => Annotated(Some(label), optaction, assertionlist, Some(newprog))
      }
      // The body is re-inferred without additional type. The annotated and inferred types are
      // joined, and only then the additional type is applied.
      case Atomic(movertype, guard, prog) => {
        inferAtomicBlocks(prog, decls, calls, None) match {
            case Atomic(newtype, newguard, newprog) => {
                val combinedtype = AtomicMoverType.least_upper_bound(movertype, newtype)
                Atomic(AtomicMoverType.greatest_lower_bound(combinedtype::sameStepAdditionalMoverType.toList).get, 
                     //This position is leftmost in the program text. sameStepAdditionalMoverType can thus be composed sequentially
                     guard, newprog)
            }
            case newprog => Atomic(AtomicMoverType.greatest_lower_bound(movertype::sameStepAdditionalMoverType.toList).get, guard, prog)
        }
      }
      
      case Comp(_,_) => {
          // Only assertion-only annotations at the front are split off. They are folded into the
          // first statement so they do not form a separate block.
          val (annotations, flattened) = prog.flatten_comp.span(p => (p.annotatedp && p.optProg.isEmpty))
            // A composition that consists only of such annotations has no statement to attach them
            // to.
            if (flattened.isEmpty) throw Usererror(Prettyprint.xformat("Unexpected annotation at the end of program ~A in inferAtomicBlocks.", prog))
            val atomicstatements = (rec(flattened.head, sameStepAdditionalMoverType) match {
              case Atomic(movertype, guard, prog) => Atomic(movertype, guard, ProgFct.mk_comp_2(annotations:::List(prog)))::Nil
              
              case prog => annotations:::List(prog)
            }) ::: flattened.tail.map((x : PExpr) => rec(x, None))
            //Group the statements into blocks of pure atomics or non-atomics.
            val atomicblocks = splitAtomicBlocks(atomicstatements).flatMap(
                //Combine every block of atomics, or leave non-atomic statement
                (atomicblock : List[PExpr]) => atomicblock.filterType[Atomic] match { 
                    //If atomicblock contains only atomics, nothing was filtered: combine them.
                    case atomicstatements if atomicstatements == atomicblock => combineAtomicBlock(atomicstatements)
                    //Otherwise atomicblock is a single non-atomic statement.
                    case _ => atomicblock
                })
            
          ProgFct.mk_comp_2(atomicblocks)
      }

      case Parasg1(assignlist) => {
        //The mover type of the parallel assignment is the greatest lower bound of the mover types of the single assignments.
        val movertypes = assignlist.flatMap (
          //Generate a list of mover types for every assignment, then flatten the list.
          _ match { 
            case asg : Asg => {
              // Write and read patterns are matched against the variable and term as returned by
              // shift_var_term_back, not against asg.vari directly.
              val (x, expr) = asg.vari.shift_var_term_back(asg.termAsExpr, true)
              List(writeMoverType(x), readMoverType(expr))
            }
            case Casg(x, chooseterm)  => List(writeMoverType(x), readMoverType(chooseterm))
            case Rasg(x) => List(writeMoverType(x))
          }
        //sameStepAdditionalMoverType can be composed sequentially.
      ) ::: sameStepAdditionalMoverType.toList
      // The get requires a non-empty list, so there must be at least one assignment or a given
      // additional type.
      Atomic(AtomicMoverType.greatest_lower_bound(movertypes).get, GlobalSig.true_op, prog)
      }
      
      case If0(bxp, first, optsecond) => {
        val atomicfirst = rec(first, None)
        // A missing else branch is treated as Skip, which always becomes a BothMover block.
        val atomicsecond = rec(optsecond.getOrElse(Skip), None)
        val testmover = AtomicMoverType.greatest_lower_bound(readMoverType(bxp)::sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
        val restmover = AtomicMoverType.combineNondet(atomicfirst, atomicsecond)
        val movertype = AtomicMoverType.combineSeq(testmover, restmover)
        
        if (movertype.isDefined) {
          // These patterns rely on a defined mover type meaning both branches came back as Atomic.
          // Otherwise they throw a MatchError.
          val Atomic(_, firstguard, newfirst) = atomicfirst
          val Atomic(_, secondguard, newsecond) = atomicsecond
          val simpleBxp = if (bxp.exprp) bxp.toExpr else throw Typeerror(
          Prettyprint.xformat("Invalid If in inferAtomicBlocks: bxp ~A is no Expr.", bxp))
          lazy val newIf = If0(bxp, newfirst, optsecond.map(s => newsecond))
          //If the two atomic blocks have the same guard, then move the test into the if statement.
          if (firstguard == secondguard && detintersection_eq(firstguard.free, simpleBxp.free).isEmpty) Atomic(movertype.get, firstguard, newIf)
          else if (sophisticatedp && testmover.movesRight) {
            //Don't know which test will be used. Both possibilities are considered in the combined guard.
            val combinedGuard = FormulaFct.mk_t_f_dis_simp(FormulaFct.mk_t_f_con(simpleBxp, firstguard), FormulaFct.mk_t_f_con(simpleBxp.negate, secondguard))
            Atomic(movertype.get, combinedGuard, newIf)
          }
          else If0(bxp, atomicfirst, optsecond.map(s => atomicsecond))
        }
        else If0(bxp, atomicfirst, optsecond.map(s => atomicsecond))
      }

      case Itlif(bxp, first, second) => {
        val testmover = AtomicMoverType.greatest_lower_bound(readMoverType(bxp)::sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
        // The test and the first step of each branch share a step, so both branches get the test's
        // type as additional type.
        val atomicfirst = rec(first, Some(testmover))
        val atomicsecond = rec(second, Some(testmover))
        val movertype = AtomicMoverType.combineNondet(atomicfirst, atomicsecond)
        
        if (movertype.isDefined) {
          val Atomic(_, firstguard, newfirst) = atomicfirst
          val Atomic(_, secondguard, newsecond) = atomicsecond
          //If the two atomic blocks have the same guard, then move the test into the if statement.
          if (firstguard == secondguard) Atomic(movertype.get, firstguard, If(bxp, newfirst, newsecond)) 
          else Itlif(bxp, atomicfirst, atomicsecond)
        }
        else if (Reduced.isSimpleAtomic(atomicfirst) && Reduced.isSimpleAtomic(atomicsecond))
          // If neither branch is a whole block but both are simple atomics, the if becomes a
          // NoMover block with a true guard.
          Atomic(NoMover, GlobalSig.true_op, If(bxp, atomicfirst, atomicsecond))
        else Itlif(bxp, atomicfirst, atomicsecond)
      }

      case Let(vdl, prog) => {
        // The declarations run before the body, so their type is composed with the body's type by
        // combineSeq rather than passed down.
        val vdlmovertype = AtomicMoverType.greatest_lower_bound(vdl.map(moverType) ++ sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
        val letvars = vdl.map(_.vari).toSet
        //Every declared variable is permanently owned by the new atomicity inference.
        val newAtomicityInference = withLocalVariableOwnership(vdl.map(_.vari))
        val atomicprog = newAtomicityInference.inferAtomicBlocks(prog, decls, calls, None)
        AtomicMoverType.combineSeq(vdlmovertype, AtomicMoverType(atomicprog)) match {
          case Some(movertype) => {
            val Atomic(_, guard, newprog) = atomicprog
            // A guard that mentions let variables would refer to names not yet bound in front of
            // the let. Those names are eliminated from it below.
            val intervars : Set[Xov] = guard.free.toSet.intersect(letvars)
            //Filter the vdl so that only Xovs and Rvardecls remain, that actually occur free in guard.
            val relevantvdl = vdl.filter(vdl => intervars.contains(vdl.vari))
            //Transform Xov := term declarations into Rvardecls, by substituting all occurrences in guard.
            val (substvars, substterms) = (relevantvdl.filterType[Vardecl].map(vdl => (vdl.vari, vdl.termAsExpr))).unzip
            val quants = relevantvdl.filterType[Rvardecl].map(_.vari)
            // Initialised variables are substituted by their terms, random ones are universally
            // quantified. Example: let x = f(y), r = ? in Atomic(g(x, r)) gives the guard all r.
            // g(f(y), r).
            val newguard = FormulaFct.mk_t_f_all(quants, guard.subst(substvars, substterms, false, false))
            Atomic(movertype, newguard, Let(vdl, newprog))
          }
          case None => Let(vdl, atomicprog)
        }
      }
      
      case Itllet(vdl, prog) => {
        val vdlmovertypes = AtomicMoverType.greatest_lower_bound(vdl.map(moverType) ++ sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
        val letvars = vdl.map(_.vari).toSet
        //Every declared variable is permanently owned by the new atomicity inference.
        val newAtomicityInference = withLocalVariableOwnership(vdl.map(_.vari))
        // In the interleaved let, the declarations share a step with the body's first statement,
        // so their type is passed down as additional type instead.
        val atomicprog = newAtomicityInference.inferAtomicBlocks(prog, decls, calls, Some(vdlmovertypes))
        AtomicMoverType(atomicprog) match {
          case Some(movertype) => {
            val Atomic(_, guard, newprog) = atomicprog
            val intervars : Set[Xov] = guard.free.toSet.intersect(letvars)
            //Filter the vdl so that only Xovs and Rvardecls remain, that actually occur free in guard.
            val relevantvdl = vdl.filter(vdl => intervars.contains(vdl.vari))
            //Transform Xov := term declarations into Rvardecls, by substituting all occurrences in guard.
            val (substvars, substterms) = (relevantvdl.filterType[Vardecl].map(vdl => (vdl.vari, vdl.termAsExpr))).unzip
            val quants = relevantvdl.filterType[Rvardecl].map(_.vari)
            val newguard = FormulaFct.mk_t_f_all(quants, guard.subst(substvars, substterms, false, false))
            // Once the whole interleaved let is one atomic block, it is rebuilt as a plain Let.
            Atomic(movertype, newguard, Let(vdl, newprog))
          }
          // If the body is not one block but is a simple atomic by Reduced.isSimpleAtomic, the let
          // is wrapped as a NoMover block with a true guard.
          case None => if (Reduced.isSimpleAtomic(atomicprog)) Atomic(NoMover, GlobalSig.true_op, Let(vdl, atomicprog)) else Itllet(vdl, atomicprog)
        }
      }

      case Choose(vl, bxp, firstprog, secondprog) => {
        //Every chosen value is permanently owned by the new atomicity inference.
        val newAtomicityInference = withLocalVariableOwnership(vl)
        //Roughly the same code as for If0 nodes.
        val bxpmovertype = AtomicMoverType.greatest_lower_bound(newAtomicityInference.readMoverType(bxp)::sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
        val atomicfirst = newAtomicityInference.inferAtomicBlocks(firstprog, decls, calls, None)
        val atomicsecond = newAtomicityInference.inferAtomicBlocks(secondprog, decls, calls, None)
        val restmover = AtomicMoverType.combineNondet(atomicfirst, atomicsecond)
        val movertype = AtomicMoverType.combineSeq(bxpmovertype, restmover)
        
        if (movertype.isDefined) {
          val Atomic(_, firstguard, newfirst) = atomicfirst
          val Atomic(_, secondguard, newsecond) = atomicsecond
          //If the two atomic blocks have the same guard, then move the test into the choice.
          if (firstguard == secondguard && detintersection_eq(firstguard.free, bxp.free).isEmpty) Atomic(movertype.get, firstguard, Choose(vl, bxp, newfirst, newsecond)) 
          //Choose(vl, bxp, No, B) == No, so "Choose(vl, bxp, A, No) -> A" is correct.
          else if (newsecond.abortp && secondguard.truep) {
            // Only chosen variables that occur in the guard are quantified, and they keep the
            // order of firstguard.free.
            val intervars : List[Xov] = firstguard.free.intersect(vl)
            //"Choose x.bxp(x, y) Do Atomic(bxp2(x, y)) yrt" becomes "Atomic(all x. bxp(x, y) -> bxp2(x, y)) Choose x.bxp(x, y) Do x yrt"
            val newguard = if (intervars.isEmpty) firstguard else FormulaFct.mk_t_f_all(intervars, FormulaFct.mk_t_f_imp(bxp, firstguard))
            Atomic(movertype.get, newguard, Choose(vl, bxp, newfirst, newsecond))
          }
          else Choose(vl, bxp, atomicfirst, atomicsecond)
        }
        else Choose(vl, bxp, atomicfirst, atomicsecond)
      }
      
      case Itlchoose(vl, bxp, firstprog, secondprog) => {
        //Every chosen value is permanently owned by the new atomicity inference.
        val newAtomicityInference = withLocalVariableOwnership(vl)
        //Roughly the same code as for Itlif nodes.
        val bxpmovertype = AtomicMoverType.greatest_lower_bound(newAtomicityInference.readMoverType(bxp)::sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
        val atomicfirst = newAtomicityInference.inferAtomicBlocks(firstprog, decls, calls, Some(bxpmovertype))
        val atomicsecond = newAtomicityInference.inferAtomicBlocks(secondprog, decls, calls, Some(bxpmovertype))
        AtomicMoverType.combineNondet(atomicfirst, atomicsecond) match {
          case Some(movertype) => {
            val Atomic(_, firstguard, newfirst) = atomicfirst
            val Atomic(_, secondguard, newsecond) = atomicsecond
            //If the two atomic blocks have the same guard, then move the test into the choice.
            if (firstguard == secondguard && detintersection_eq(firstguard.free, bxp.free).isEmpty) Atomic(movertype, firstguard, Choose(vl, bxp, newfirst, newsecond)) 
            //Choose(vl, bxp, No, B) == No, so "Choose(vl, bxp, A, No) -> A" is correct.
            else if (newsecond.abortp && secondguard.truep) {
              val intervars : List[Xov] = firstguard.free.intersect(vl)
              //"Choose x.bxp(x, y) Do Atomic(bxp2(x, y)) yrt" becomes "Atomic(all x. bxp(x, y) -> bxp2(x, y)) Choose x.bxp(x, y) Do x yrt"
              val newguard = if (intervars.isEmpty) firstguard else FormulaFct.mk_t_f_all(intervars, FormulaFct.mk_t_f_imp(bxp, firstguard))
              // Once the whole interleaved choice is one block, it is rebuilt as a plain Choose.
              Atomic(movertype, newguard, Choose(vl, bxp, newfirst, newsecond))
            }
            else Itlchoose(vl, bxp, atomicfirst, atomicsecond)
          }
          case None => 
            if (Reduced.isSimpleAtomic(atomicfirst) && Reduced.isSimpleAtomic(atomicsecond))
              Atomic(NoMover, GlobalSig.true_op, Choose(vl, bxp, atomicfirst, atomicsecond))
            else Itlchoose(vl, bxp, atomicfirst, atomicsecond)
        }
      }
      
      case call@Call(proc, apl) => {
        // A call pattern decides the type without looking at parameters. If several patterns
        // match, their least upper bound is used.
        val movertypes = moverPatterns.filterType[CallMoverPattern].flatMap(_.matches(call))
        AtomicMoverType.least_upper_bound(movertypes) match {
          case Some(movertype) => {
            val movertype2 = AtomicMoverType.greatest_lower_bound(movertype::sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
            // A call matched by a pattern must have its procedure in decls, because apply throws
            // otherwise.
            val procdecl = decls(proc)
            val calledAtomic = procdecl.prog match {
              case Atomic(_, guard, _) => guard
              case prog => GlobalSig.true_op				   
            }
            val subsguard = calledAtomic.subst(procdecl.fpl.allparams, apl.allparamsAsExprs, false, false)
            Atomic(movertype2, subsguard, call)
          }
          case None => {
              val paramMoverTypeLists = moverType(apl)

              //Calculate a lower approximation of the additional mover type of the parameter
              //It is a lower approximation because the callersidechecked parameters are not taken into account.

              val movertypes = List(paramMoverTypeLists) ++ sameStepAdditionalMoverType.toList.map(Some(_))
              //Calculate the greatest lower bound of all the types to get the final mover type.
              val andMoverType = AtomicMoverType.greatest_lower_bound_opt(movertypes)
              
              andMoverType match {
                // Calls whose parameters and additional type are all both-movers become BothMover
                // blocks with a true guard, whatever the declaration says.
                case Some(BothMover) => Atomic(BothMover, GlobalSig.true_op, call)
                case _ => decls.get(proc) match {   
                    //Case for procedures that have not been declared yet.
                    case None => prog
                    case Some(Procdecl(_, calledfpl, Atomic(declMovertype, guard, _))) =>
                      liftCallAtomicBlock(call, guard, declMovertype, calledfpl, sameStepAdditionalMoverType, calls)
                    // A single-step body without a declared atomic block is lifted as a NoMover
                    // block with a true guard.
                    case Some(Procdecl(_, calledfpl, declprog)) if Utils.isSinglestep(declprog) =>
                      //Calls without declared atomic blocks can also be used, if they are singlestep.
                      liftCallAtomicBlock(call, GlobalSig.true_op, NoMover, calledfpl, sameStepAdditionalMoverType, calls)
                    case _ => prog
                }
              }
          }
        }
      }

      case While(bxp, prog) => {
        val atomicprog = rec(prog, None)
        
        val bxpmovertype = AtomicMoverType.greatest_lower_bound(readMoverType(bxp)::sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
        //testprogmovertype is None, if AtomicMoverType(atomicprog) is None, a non-atomic block.
        val testprogmovertype = AtomicMoverType.combineSeq(bxpmovertype, AtomicMoverType(atomicprog))
        //Loop mover type is calculated by combining the test and prog mover type sequentially and iterating.
        val loopmovertype = testprogmovertype.flatMap(AtomicMoverType.combineIter(_))
        
        loopmovertype match {
            case Some(movertype) => {
              val Atomic(_, guard, newprog) = atomicprog
              // The block guard is taken from the body alone.
              Atomic(movertype, guard, While(bxp, newprog))
            }
            case None => While(bxp, atomicprog)
        }
      }

      case Por(firstprog, secondprog) => {
        // Either branch may be the one that runs first, so both get the same additional type.
        val atomicfirst = rec(firstprog, sameStepAdditionalMoverType)
        val atomicsecond = rec(secondprog, sameStepAdditionalMoverType)
        
        AtomicMoverType.combineNondet(atomicfirst, atomicsecond) match {
          case Some(movertype) => {
            val Atomic(_, firstguard, newfirst) = atomicfirst
            val Atomic(_, secondguard, newsecond) = atomicsecond
            // Either branch may run, so the block is enabled if either guard holds.
            val newguard = FormulaFct.mk_t_f_dis(firstguard, secondguard)
            Atomic(movertype, newguard, Por(newfirst, newsecond))
          }
          case None => Por(atomicfirst, atomicsecond)
        }
      }
      
      case Itlpor(firstprog, secondprog) => {
        val atomicfirst = rec(firstprog, sameStepAdditionalMoverType)
        val atomicsecond = rec(secondprog, sameStepAdditionalMoverType)
        
        AtomicMoverType.combineNondet(atomicfirst, atomicsecond) match {
          case Some(movertype) => {
            val Atomic(_, firstguard, newfirst) = atomicfirst
            val Atomic(_, secondguard, newsecond) = atomicsecond
            val newguard = FormulaFct.mk_t_f_dis(firstguard, secondguard)
            // The atomic result of an interleaved choice is a plain Por.
            Atomic(movertype, newguard, Por(newfirst, newsecond))
          }
          case None => 
            if (Reduced.isSimpleAtomic(atomicfirst) && Reduced.isSimpleAtomic(atomicsecond))
              Atomic(NoMover, GlobalSig.true_op, Por(atomicfirst, atomicsecond))
            else Itlpor(atomicfirst, atomicsecond)
        }
      }
      
      case _ => throw new Usererror(List(Prettyprint.xformat("Invalid program ~A in AtomicityInference", prog)))
    }
    }
  }
  
  //Lifts the guard and mover type of the atomic block of a called procedure to the call.
  //Throws a Usererror, if the parameters or the additional mover type of the call do not allow this.
  private def liftCallAtomicBlock(call : Call, declGuard : Expr, declMovertype : AtomicMoverType, declFpl : Fpl, sameStepAdditionalMoverType : Option[AtomicMoverType], calls : Calls) : Atomic = {
    val Call(proc, apl) = call
    // Only the first part of the split, the caller-side parameters, feeds the mover check below.
    val callerSideApl = calls.splitParameters(call)._1
    val movertype = AtomicMoverType.greatest_lower_bound(declMovertype :: sameStepAdditionalMoverType.toList).get //sameStepAdditionalMoverType can be composed sequentially.
    // The declared guard is stated over formal parameters, so all of them are replaced by the
    // actual parameters of this call.
    val returnval = Atomic(movertype, declGuard.subst(declFpl.allparams, apl.allparamsAsExprs, false, false), call)

    //Calculate a lower approximation of the additional mover type of the parameter
    //It is a lower approximation because the callersidechecked parameters are not taken into account.
    val additionalMoverTypeLowerBoundOpt = moverType(callerSideApl)
    //If this lower approximation is a both-mover, then there is no additional disabledness, and the call is a both-mover.

      //If the sameStepAdditionalMoverType only has additional data, but no exclusiveness, then the call can be viewed as a both-mover.
    additionalMoverTypeLowerBoundOpt match {
      // The call is accepted only if all caller-side parameters are both-movers and the additional
      // type is absent or BothMover.
      case Some(BothMover) if (sameStepAdditionalMoverType.isEmpty || sameStepAdditionalMoverType.contains(BothMover)) =>
        returnval
      case _ =>
        // Otherwise the call is still accepted only when it is outside the machines and the
        // additional type is absent or BothMover. In that case the caller-side parameter types are
        // not checked at all.
        if (!(sameStepAdditionalMoverType.isEmpty || sameStepAdditionalMoverType.contains(BothMover)) || !calls.isCallOutsideMachines(proc)) {
          // An additional type other than BothMover is reported before any parameter problem.
          if (sameStepAdditionalMoverType.isDefined && !sameStepAdditionalMoverType.contains(BothMover))
            throw Usererror(Prettyprint.xformat("The call ~A has additional mover type ~A", call, sameStepAdditionalMoverType.get))
          val valuemovers = callerSideApl.avalueparams.map(expr => (expr, readMoverType(expr)))
          val refoutmovers = (callerSideApl.avarparams:::callerSideApl.aoutparams).map(expr => (expr, writeMoverType(expr)))
          // Only the offending parameters are listed. Value parameters are checked for reading,
          // var and out parameters only for writing.
          throw Usererror(Prettyprint.xformat("The caller-side-checked parameters of the call ~A are not both-movers: ~A", call, (valuemovers:::refoutmovers).filter(x => x._2 != BothMover)))
        }
        else returnval
    }
  }
  
  //Splits a list of statements into blocks that either contain exactly one non-pure-Atomic statement, or are maximal lists of pure Atomics
  private def splitAtomicBlocks(statements : List[PExpr]) : List[List[PExpr]] = statements match {
    case Nil => Nil
    case (head::tail) => {
        //Create a maximal list of pure atomics, or return the head statement
        val prefix = head match {
            case Atomic(_, _, _) => statements.takeWhile(_.isInstanceOf[Atomic])
            case _ => statements.head::Nil
        }
        prefix::splitAtomicBlocks(statements.drop(prefix.size))
    }
  }
  //Merges a list of Atomic blocks into reduced atomic blocks.
  //The algorithm works by taking sublists of right-, both- and left-movers, and
  //combines them in this order. After that, the algorithm recurses on the remaining statements.
  private def combineAtomicBlock(statements : List[Atomic]) : List[Atomic] = {
    // Zero or one statement needs no merging and is returned unchanged, which also ends the
    // recursion.
    if (statements.size <= 1) statements else {
      val (rightmovers, rest1) = statements.span(_.movertype == RightMover)
      val (bothmovers, rest2) = rest1.span(_.movertype == BothMover)
      val (leftmovers, rest3) = rest2.span(_.movertype == LeftMover)
      val movers = rightmovers:::bothmovers:::leftmovers
      if (!movers.isEmpty) {
          // Every list of the form right-movers, then both-movers, then left-movers is merged into
          // one block. The get assumes combineAtomicSeq never fails inside such a run. Example:
          // [R, B, L, R] merges R, B, L into X, the recursion returns [R], and X is then tried
          // against that R.
          val atomic = movers.reduce((x, y) => AtomicMoverType.combineAtomicSeq(x, y, threadid, sophisticatedp).get)
          val recursive = combineAtomicBlock(rest3)
          if (recursive.isEmpty) atomic::Nil else {
            AtomicMoverType.combineAtomicSeq(atomic, recursive.head, threadid, sophisticatedp) match {
              case Some(newatomic) => newatomic::recursive.tail
              case None => atomic::recursive
            }
          }
      }
      else {
        // This is reached only when the head is not a right-, both- or left-mover, for example a
        // NoMover. Such a head is kept alone and only tried against the first merged block after
        // it.
        val nonemover = statements.head;
        val rest = combineAtomicBlock(statements.tail)
        // statements has at least two elements here, and combineAtomicBlock of a non-empty list
        // never returns an empty list, so rest.head cannot fail.
        AtomicMoverType.combineAtomicSeq(nonemover, rest.head, threadid, sophisticatedp) match {
              case Some(newfirst) => newfirst::rest.tail
              case None => nonemover::rest
        }
      }
    }
  }
}

object AtomicityInference {
  //A MoverPattern object is used to infer the mover type of expressions, atomic programs and calls.
  trait MoverPattern {}
  
  abstract class ExpressionMoverPattern(final val expr : Expr, final val binding : Map[Xov, Expr], final val movertype : AtomicMoverType) extends MoverPattern {
    /**
     * On a match the fixed movertype is returned. The bindings produced by matching are dropped.
     */
    def matches(e : Expr) : Option[AtomicMoverType] = e.opt_acmatch_expr(expr, binding).map(x => movertype)
  }
  case class ReadExpressionMoverPattern(_expr : Expr, _binding : Map[Xov, Expr], _movertype : AtomicMoverType) extends ExpressionMoverPattern(_expr, _binding, _movertype)
  case class WriteExpressionMoverPattern(_expr : Expr, _binding : Map[Xov, Expr], _movertype : AtomicMoverType) extends ExpressionMoverPattern(_expr, _binding, _movertype)
  
  case class CallMoverPattern(proc : Proc, movertype : AtomicMoverType) extends MoverPattern {
    def matches(p : Call) : Option[AtomicMoverType] = {
      if (p.proc == proc) Some(movertype) else None
    }
  }
  case class AtomicMoverPattern(atomic : Atomic, movertype : AtomicMoverType) extends MoverPattern {
    def matches(p : PExpr) : Option[AtomicMoverType] = (p, atomic) match {
      // The pattern's own mover type is returned and the candidate's type is ignored. Bodies are
      // compared modulo assertions.
      case (Atomic(movertype2, guard2, prog2), Atomic(_, guard, prog)) if guard == guard2 && prog2.equal_mod_assertions(prog) => Some(movertype)
      // A pattern with a true guard matches an atomic block with any guard.
      case (Atomic(movertype2, guard2, prog2), Atomic(_, guard, prog)) if guard == GlobalSig.true_op && prog2.equal_mod_assertions(prog) => Some(movertype)
      // A non-atomic program matches only a pattern with a true guard, and only if it is
      // single-step.
      case (_, Atomic(_, guard, prog)) if p.equal_mod_assertions(prog) && Utils.isSinglestep(p) && guard == GlobalSig.true_op => Some(movertype)
      case (_, _) => None
    }
  }
  
  //Create a sequence of mover patterns from the given list of invariant expression:
  //Every Expr that occurs under the name of an invariant is a BothMover.
  def invariantMoverPattern(threadid : Option[Xov], exprs : List[InvariantExpression]) : List[MoverPattern] = {
    // Reading the thread id is always a BothMover.
    threadid.map({threadid => ReadExpressionMoverPattern(threadid, Map(threadid -> threadid), BothMover)}).toList:::
    exprs.map(expr => ReadExpressionMoverPattern(expr.expr, expr.bound.toMap, BothMover))
  }

  //Create new mover pattern for a variable, such that the variable is local
  //all of the time. This is used for local declarations of choose and let, and for parameters.
  //Never declare logical variables in dynamic logic formulas as local, they are usually
  //used later at a different position!
  def ownershipMoverPattern(variable : Xov) : List[MoverPattern] = {
    val pattern = new ReadExpressionMoverPattern(variable, Map(variable -> variable), BothMover)
    val pattern2 = new WriteExpressionMoverPattern(variable, Map(variable -> variable), BothMover)
    List(pattern, pattern2)
  }  

  //Create new mover pattern for lists of ExprsOwnedBy declarations.
  def ownershipMoverPattern(ownership : List[ExprOwnedBy]) : List[MoverPattern] = {
    ownership.flatMap(ownership => {
      val binding = Map(ownership.guardedstate -> ownership.guardedstate)
      val pattern = new ReadExpressionMoverPattern(ownership.ownee, binding, BothMover)
      val pattern2 = new WriteExpressionMoverPattern(ownership.ownee, binding, BothMover)
      List(pattern, pattern2)
    })
  }
  
  def ownershipMoverPattern(dataasm : DataASMSpec7) : List[MoverPattern] = {
    // Both ownership hierarchies produce the same kind of read and write BothMover patterns.
    val ownedExprs = dataasm.dataasmtype.exprownershiphierarchy:::dataasm.dataasmtype.establishedexprownershiphierarchy
    ownershipMoverPattern(ownedExprs)
  }
}
