/*
 * Converts programs for the element name elemna by structural recursion into their expressions,
 * variables, procedures and assignments, and checks converted programs against the current
 * signature. Many cases compare the converted parts with the originals and return the original
 * node when nothing changed, so unchanged subtrees stay shared. check_types descends into the
 * contained expressions and throws on handler operations missing from the signature and on
 * precalls.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.prog._
import kiv.signature._
import kiv.util._
import kiv.util.ScalaExtensions._
import MakePolymorphic._

/* Conversion of programs into polymorphic programs.
   Unchanged subprograms are kept identical where possible. */

trait MakePolymorphicProg {
  
  self: Prog =>

  def mk_polymorphic(elemna:String):Prog = 
	this match {
        case pa@Parasg1(assignlist1) =>
          // The original Parasg1 is kept only if smapcar returned the very same list instance.
          val sassignlist1= Primitive.smapcar((assign: Assign) => MakePolymorphic.mk_polymorphic_assign(assign,elemna),assignlist1)
          if(assignlist1 eq sassignlist1) pa else Parasg1(sassignlist1)

        // AnyIf, AnyWhile, AnyLet, AnyChoose and BinaryProg are rebuilt through the matched
        // value's own constructor, so the concrete variant is kept, and there is no sharing check.
        case aif: AnyIf => aif.AnyIf(aif.bxp.mk_polymorphic(elemna),aif.prog1.mk_polymorphic(elemna),aif.optprog2.map(_.mk_polymorphic(elemna)))        
        case thr: Throw0 => thr
        case tc@TryCatch(prog,handlers) => 
          val rprog = prog.mk_polymorphic(elemna)
          val shandlers = handlers.map(_ match {
            case oh@OpHandler(op,prog) =>
              val sprog = prog.mk_polymorphic(elemna)
              // Handler operations are raw operations, so the NumOp conversion is used and the
              // result is cast back to Op.
              val sop = op.make_polymorphic(elemna).asInstanceOf[Op]
              if((sprog == prog) && (sop == op)) oh else OpHandler(sop,sprog)
            case dh@DefaultHandler(prog) =>
              val sprog = prog.mk_polymorphic(elemna)
              if(sprog == prog) dh else DefaultHandler(sprog)})
          // Handler lists are compared by structural equality, while the subprogram is compared by
          // equality as well.
          if((handlers == shandlers ) && (prog == rprog)) tc else TryCatch(rprog,shandlers)
        case ma@MatchProg(matchvar,matchcases) => 
          val smatchvar = matchvar.mk_polymorphic(elemna).asInstanceOf[Xov]
          // Both the match patterns and the case bodies are converted.
          val smatchcases = matchcases.map(matchcase => MatchCase(matchcase.matchPat.mk_polymorphic(elemna),matchcase.prog.mk_polymorphic(elemna)))
          if((matchvar eq smatchvar) && (matchcases == smatchcases)) ma else MatchProg(smatchvar,smatchcases)

        case aw: AnyWhile  => aw.AnyWhile(aw.bxp.mk_polymorphic(elemna),aw.prog.mk_polymorphic(elemna)) 
        case loop@Loop(prog,cxp) => val sprog = prog.mk_polymorphic(elemna)
                                    val sctr = cxp.mk_polymorphic(elemna)
          if((cxp eq sctr) && (prog eq sprog)) loop else Loop(sprog,sctr)
        // Calls are rebuilt in every case, with the procedure and the actual parameter list
        // converted through the MakePolymorphic helpers.
        case cal@Call(proc, apl) => Call(MakePolymorphic.mk_polymorphic_proc(proc,elemna),MakePolymorphic.mk_polymorphic_apl(apl,elemna))
        case bcl@Bcall(proc, apl,cxp) => Bcall(MakePolymorphic.mk_polymorphic_proc(proc,elemna),MakePolymorphic.mk_polymorphic_apl(apl,elemna),cxp.mk_polymorphic(elemna))
        case lt: AnyLet => val svdl = Primitive.smapcar((vdecl: Vdecl) => MakePolymorphic.mk_polymorphic_vdecl(vdecl,elemna),vdl) 
                                    lt.AnyLet(svdl,prog.mk_polymorphic(elemna))

        case Skip | Abort => this
        case ch: AnyChoose => val schoosevl = ch.choosevl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov])
                                                      ch.AnyChoose(schoosevl,ch.simplebxp.mk_polymorphic(elemna),ch.prog.mk_polymorphic(elemna),ch.prog2.mk_polymorphic(elemna))
        
       	 case fa@Forall(forallvl, bxp, prog, orgf) =>
          val sforallvl = 
            forallvl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov])
          val sbxp = bxp.mk_polymorphic(elemna)
          val sprog = prog.mk_polymorphic(elemna)
      	  // The orgf field is passed through untouched.
      	  if((bxp eq sbxp) && (prog eq sprog) && ( forallvl == sforallvl ))  fa 
          else 
            Forall(sforallvl, sbxp, sprog, orgf) 

        case Pblocked => this
        case ps@Pstar(prog) => val rprog = prog.mk_polymorphic(elemna)
          if (prog eq rprog) ps else Pstar(rprog)
 	// The labels are expressions and are converted too; the fair and precedence settings stay.
 	case para@IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
 	  val slbl1 = lbl1.mk_polymorphic(elemna)
 	  val sprog1 = prog1.mk_polymorphic(elemna)
 	  val slbl2 = lbl2.mk_polymorphic(elemna)
 	  val sprog2 = prog2.mk_polymorphic(elemna)
          if( (lbl1 eq slbl1) && (prog1 eq sprog1) &&
              (lbl2 eq slbl2) && (prog2 eq sprog2) )
            para
           else 
             IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence)
 

        case bp: BinaryProg => 
          val sprog1 = bp.prog1.mk_polymorphic(elemna) 
 	  val sprog2 = bp.prog2.mk_polymorphic(elemna)
          bp.BinaryProg(sprog1,sprog2)
        case aw@Await(bxp) => val sbxp = bxp.mk_polymorphic(elemna) 
                              if(bxp eq sbxp) aw else Await(sbxp)                 

        case aw@Atomic(movertype,bxp,prog) => 
          val sbxp = bxp.mk_polymorphic(elemna)
 	  val sprog = prog.mk_polymorphic(elemna)
          if((bxp eq sbxp) && (prog eq sprog) ) aw 
          else
            Atomic(movertype,sbxp,sprog)

        case wh@When(prog) => val sprog = prog.mk_polymorphic(elemna)
                              if(prog eq sprog) wh else When(sprog)

        case Exprprog(cxp) => Exprprog(cxp.mk_polymorphic(elemna))
        // Precalls cannot be converted and raise a Typeerror.
        case _: Precall => throw Typeerror(List("mk_polymorphic-precall"))
        // The annotations are converted; the label and optaction stay.
        case an@Annotated(label,optaction,annotation,optProg) => 
          val sannotation = annotation.map(_.mk_polymorphic(elemna))
          optProg match {
            case Some(prog) =>
              val sprog = prog.mk_polymorphic(elemna)
              if((prog eq sprog) && (annotation == sannotation)) an else
              Annotated(label,optaction,sannotation, Some(sprog))
            case None =>
              if((annotation == sannotation))
                an else
              Annotated(label,optaction,sannotation,None)
          }
          
        case ln@Labeled3(label, proc, optaction, substlist,optProg) => 
          val sproc = MakePolymorphic.mk_polymorphic_proc(proc,elemna)
          val ssubstlist = MakePolymorphic.mk_polymorphic_subst(substlist,elemna)
          optProg match {
            case Some(prog) =>
              val sprog = prog.mk_polymorphic(elemna)
              // The procedure is compared by reference and the substitution by equality.
              if((prog eq sprog) && (sproc eq proc) && (ssubstlist == substlist))
                ln else
              Labeled3(label,sproc,optaction, ssubstlist, Some(sprog))
            case None =>
              if((sproc eq proc) && (ssubstlist == substlist))
              ln else 
              Labeled3(label,sproc,optaction, ssubstlist, None)
          }

        case rtprg@ReturnProg(retlabel,retexpr) => val sexp = retexpr.map(_.mk_polymorphic(elemna))
          // orNull turns both options into references, so both None and an unchanged expression
          // keep the original node.
          if(retexpr.orNull eq sexp.orNull) rtprg else
          ReturnProg(retlabel, sexp)
        case rtasg@ReturnAsg(optXov, body) => val sbody = body.mk_polymorphic(elemna)
          if(body eq sbody) rtasg else
          ReturnAsg(optXov, sbody)        
	}

  def check_types: Unit = this match  {
    // Assignments with rasgp are skipped; for the others, only the term is checked.
    case Parasg1(assignlist1) => assignlist1.foreach(asg => if (!asg.rasgp) asg.term.check_types)

    case ai: AnyIf => ai.bxp.check_types; ai.prog1.check_types; ai.prog2.check_types

    case _: Throw0 => 

    case TryCatch(prog,handlers) =>
	// Each handler body is checked, and an OpHandler operation must be in the current signature
	// unless it is a tuple operation.
	for(h <- handlers) { h.prog.check_types;
          if(h.ophandlerp) {
            val op = h.asInstanceOf[OpHandler].op
            val curops =
              if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp)
                GlobalSig.current_sig_entries(op.opsym).filterType[Op]
              else List(op)
            if(!curops.contains(op))
              throw check_error(op.toInstOp," is not in currentsig")
          }
        }
        prog.check_types
    // Only the case bodies are checked, not the match variable or the patterns.
    case MatchProg(matchvar,matchcases) => matchcases.foreach(mc => mc.prog.check_types)

    case aw: AnyWhile => aw.bxp.check_types; aw.prog.check_types

    case Loop(prog,cxp) => prog.check_types; cxp.check_types

    // The procedure itself is not checked, only its value, var and out parameters.
    case Call(proc, apl) => apl.avalueparams.foreach(_.check_types);apl.avarparams.foreach(_.check_types);apl.aoutparams.foreach(_.check_types)

    case Bcall(proc, apl,cxp) => cxp.check_types;apl.avalueparams.foreach(_.check_types);apl.avarparams.foreach(_.check_types);apl.aoutparams.foreach(_.check_types)

    case lt: AnyLet => lt.vdl.foreach(vd => if(vd.vardeclp) vd.term.check_types)
        lt.prog.check_types

    case Skip | Abort => 

    case ch: AnyChoose => ch.simplebxp.check_types;ch.prog.check_types;ch.prog2.check_types    

    case Forall(forallvl, bxp, prog, orgf) => bxp.check_types;prog.check_types

    case Pblocked => 

    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) => prog1.check_types;prog2.check_types

    case bp: BinaryProg => bp.prog1.check_types; bp.prog2.check_types

    case Await(bxp) => bxp.check_types
    case Atomic(movertype,bxp,prog) => bxp.check_types;prog.check_types
    // Remaining single-body programs are checked through the UnaryProg view.
    case up:UnaryProg => up.prog.check_types 

    case Exprprog(fma) => fma.check_types
    case _: Precall =>throw Typeerror(List("check_types-precall"))

    case Annotated(_,_,_,optProg) => if(optProg.nonEmpty) optProg.get.check_types
    case Labeled3(label, proc, optaction, substlist,optProg) =>
      // Only the substituted terms are checked, not the variables.
      substlist.sutermlist.foreach(_.check_types)
      if(optProg.nonEmpty) optProg.get.check_types

    case ReturnProg(retlabel,retexpr) => 
      if(retexpr.nonEmpty) retexpr.get.check_types
    case ReturnAsg(_,body) =>
      body.check_types
  }

}
// MakePolymorphicProg
