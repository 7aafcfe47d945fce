package kiv.prog

import kiv.expr._
import kiv.instantiation.Substlist
import kiv.util.{ListFct, Primitive, Typeerror, Usererror}
import kiv.util.ScalaExtensions._
import kiv.printer.Prettyprint.xformat
import Primitive._

import kiv.prog.SpecAssertions.{addLabelAndAssertion, addLabelAndVars, getAlloutvars, recSplit_sequential}

trait extractAnnotationsProg { this : Prog =>
  /** Split a program:
    * @param vars is the current list of local variables
    * @param specname is the name of the current specification
    * @param callerproc is the procedure containing the program
    * @return the split program and the variables, which have been assigned in the program. */
  def recSplit(vars: List[Xov], specname: String, callerproc:Proc): (Prog, List[Xov]) = this match {

    /** Parallel assignment: the assigned variables are written */
    case Parasg1(assignlist1) => (this.asInstanceOf[Prog], assignlist1.map(_.vari))

    /** Comp
      * w = union of variables, which have been assigned
      * if nothing changed the old program is returned */
    case Comp(rp1, rp2) => {
      // Output variables assigned in rp1 become visible in rp2; other assigned variables do not.
      val (sr1, w1) = rp1.recSplit(vars, specname,callerproc)
      val vars0 = detunion_eq(vars, detintersection_eq(w1, getAlloutvars))
      val (sr2, w2) = rp2.recSplit(vars0, specname,callerproc)
      val w = detunion_eq(w1, w2)
      (if(rp1 eq sr1)
        if(rp2 eq sr2) this.asInstanceOf[Prog] else Comp(sr1,sr2)
      else Comp(sr1,sr2), w)
        }

    /** If */
    case ai: AnyIf => {
      // The test runs before either branch, so its assignments are visible in both.
      val (sbxp, w0) = ai.bxp.recSplit(vars, specname,callerproc)
      val vars0 = detunion_eq(vars, detintersection_eq(w0, getAlloutvars))
      val (sprog1, w1) = ai.prog1.recSplit(vars0, specname,callerproc)
      val (soptprog2, w2) =
        (for((p,vl)<-ai.optprog2.map(_.recSplit(vars0, specname,callerproc))) yield (Some(p), vl)) getOrElse (None, List())
      // A variable counts as assigned if the test assigns it, or if both branches do. Without an
      // else branch, w2 is empty and only w0 remains.
      val w = detunion_eq(w0, detintersection_eq(w1, w2))
      (ai.AnyIf(sbxp, sprog1, soptprog2), w)
        }

    /** Throw nothing to do */
    case Throw0(_,_) =>
      (this.asInstanceOf[Prog], List())

    /** TryCatch */
    case TryCatch(prog1,handlers) => {
      // Handlers get the original vars, because the body may be left before any of its
      // assignments.
      val (rprog1, w11) = prog1.recSplit(vars, specname,callerproc)
      val (shandlers, w) = {
        val shandlers_w =
        for(handler<-handlers) yield {
          handler match {
            case OpHandler(op,prog3) =>
              val (sprog3, w3) = prog3.recSplit(vars, specname,callerproc)
              (if(prog3 eq sprog3) handler else OpHandler(op, sprog3), w3)
            case DefaultHandler(prog3) =>
              val (sprog3, w3) = prog3.recSplit(vars, specname,callerproc)
              (if(prog3 eq sprog3) handler else DefaultHandler(sprog3), w3)
          }
        }
        val shandlers = fsts(shandlers_w)
        // A variable counts as assigned only if the body and every handler assign it.
        val w=snds(shandlers_w).fold(w11)(detintersection_eq[Xov])
        (shandlers, w)
      }
      if(handlers == shandlers && prog1 == rprog1) {
        (this.asInstanceOf[Prog], w)
      }
      else
        (TryCatch(rprog1, shandlers), w)
        }

    case MatchProg(matchVar, matchCases) => {
      val (scases, w) = {
        val scases_w =
          for(mc@MatchCase(matchPat, rp)<-matchCases) yield {
            // Pattern variables are visible in the case body but are not reported as assigned
            // outside it.
            val patvars = mc.vrs_matchcasepat(List())
            val (sprog3, w13) = rp.recSplit(detunion_eq(vars, patvars), specname,callerproc)
            val w3 = detdifference_eq(w13, patvars)
            (if(rp eq sprog3) mc else MatchCase(matchPat, sprog3), w3)
          }
        val scases = fsts(scases_w)
        val w=snds(scases_w).reduceLeftOption(detintersection_eq[Xov] _).getOrElse(List():List[Xov])
        (scases, w)
      }
      if(matchCases == scases) {
        (this, w)
      }
      else
        (MatchProg(matchVar, scases), w)
        }

    // The loop body may run zero times, so nothing is reported as assigned. The body still gets
    // split for its labels.
    case aw: AnyWhile => {
      val (sbxp, w0) = aw.bxp.recSplit(vars, specname,callerproc)
      val (sprog, w1) = aw.prog.recSplit(vars, specname,callerproc)
      (aw.AnyWhile(sbxp, sprog), List())
        }

    // As with the while loop, nothing is reported as assigned.
    case Loop(prog, cxp) => {
      val (sprog, w) = prog.recSplit(vars, specname,callerproc)
      (if(prog eq sprog) this.asInstanceOf[Prog] else Loop(sprog,cxp), List())
        }

    // Only output arguments that are variables count as assigned; other argument expressions are
    // dropped.
    case Call(_, apl) => (this.asInstanceOf[Prog], apl.aoutparams.filterType[Xov])
    //we assume that the logic checks that all x in aoutparams are local variables.

    case _: Bcall =>
      throw Usererror(List("splitAnnotations: illegal Bcall"))

    case let: AnyLet => {
      def vdterms = let.vdl.flatMap(vd => if (vd.vardeclp) Some(vd.term) else None)
      // Initialising terms are split in sequence, as in a Comp.
      val (svdterms, w01) = recSplit_sequential(vars, specname,callerproc, vdterms)
      var restterms = svdterms
      // Each declaration that is not rvardeclp takes the next split term in order. The check below
      // requires that all split terms are used up.
      def gensvdl (vd : Vdecl) = {
        if (vd.rvardeclp)
          vd
        else {
          val sterm = restterms.head
          restterms = restterms.tail
          if(vd.term eq sterm) vd else Vardecl(vd.vari, sterm)
        }
      }
      val svdl = smapcar (gensvdl _, let.vdl)
      if (!restterms.isEmpty) throw Usererror("Internal error for let in recSplit")
      val letvars = let.vdl.map(_.vari)
      val  vars0 = detunion_eq(vars, detintersection_eq(w01, getAlloutvars))
      // The let variables are visible in the body but are removed from the assigned set, since
      // they are not in scope afterwards.
      val (sprog, w11) = this.prog.recSplit(detunion_eq(vars0, letvars), specname,callerproc)
      val w = detdifference_eq(w11, letvars)
      (let.AnyLet(svdl, sprog), w)
        }

    case Skip => (this.asInstanceOf[Prog], List())

    // Abort reports all output variables as assigned. When branches are intersected, an Abort
    // branch therefore never shrinks what the other branch assigns.
    case Abort => (this.asInstanceOf[Prog], getAlloutvars)

    case choose: AnyChoose => {
      // Hier ist ein zweimaliges Aufrufen noetig,
      // Grund: x* ; choose ... then y:=x fi does, x is never assigned, so it is legal to use x in annotations afterwards.
      val (sprog1, w1) = choose.prog.recSplit(detunion_eq(vars, choose.choosevl), specname,callerproc)
      val (sprog2, w2) = choose.prog2.recSplit(vars, specname,callerproc)
      // choosevl is local to the first branch. A variable counts as assigned only if both branches
      // assign it.
      val w = detintersection_eq(detdifference_eq(w1, choose.choosevl), w2)
      (choose.AnyChoose(choose.choosevl, choose.simplebxp, sprog1, sprog2), w)
        }

    // As with the loops, nothing is reported as assigned.
    case Forall(forallvl, bxp, prog, orgf) => {
      val (sprog, w) = prog.recSplit(vars, specname,callerproc)
      (if(prog eq sprog)  this.asInstanceOf[Prog] else Forall(forallvl, bxp, sprog, orgf), List())
        }

    case Pblocked => (this.asInstanceOf[Prog], List())

    case Pstar(rp) => 
      val (sprog, w) = rp.recSplit(vars, specname,callerproc) // w must be dropped since x* ; x:=1 does not assign x
      (if(rp eq sprog) this.asInstanceOf[Prog] else Pstar(sprog), List())

    case IntPar(lbl1,prog1, lbl2, prog2, fair, precedence) => {
      // Both sides run, so the assigned variables of both are united.
      val (sprog1, w1) = prog1.recSplit(vars, specname,callerproc)
      val (sprog2, w2) = prog2.recSplit(vars, specname,callerproc)
      val w = detunion_eq(w1,w2)
      (if((prog1 eq sprog1) && (prog2 eq sprog2)) this
       else IntPar(lbl1, sprog1, lbl2, sprog2, fair, precedence), w)
        }

    case par: AnyPar => {
      val (sprog1, w1) = par.prog1.recSplit(vars, specname,callerproc)
      val (sprog2, w2) = par.prog2.recSplit(vars, specname,callerproc)
      val w = detunion_eq(w1,w2)
      (if((this.prog1 eq sprog1) &&  (this.prog2 eq sprog2)) this
       else par.AnyPar(sprog1, sprog2), w)
        }

    case Await(simplebxp) =>
      (this.asInstanceOf[Prog], List())

    case por: AnyPor => {
      val (sprog1, w1) = por.prog1.recSplit(vars, specname,callerproc)
      val (sprog2, w2) = por.prog2.recSplit(vars, specname,callerproc)
      // Only one branch runs, so only variables assigned by both count.
      val w = detintersection_eq(w1,w2)
      (if((this.prog1 eq sprog1) &&  (this.prog2 eq sprog2)) this.asInstanceOf[Prog] 
      else por.AnyPor(sprog1, sprog2), w)
        }

    // The body always runs, so its assigned variables are passed on unchanged.
    case Atomic(movertype, simplebxp, prog) => {
      val (sprog, w) = prog.recSplit(vars, specname,callerproc)
      (if(prog eq sprog) this.asInstanceOf[Prog] else Atomic(movertype, simplebxp, sprog), w)
        }

    case When(prog1) =>
        val progs0 = prog1.por_to_list
        // An If with a Skip else becomes If ... Abort. Its guard-false path then does not shrink
        // the intersection below. The split result is turned back into an If0 without else.
        val progs = progs0 map (p =>
            if (p.ifp && (p.prog2 eq Skip)) If(p.bxp, p.prog1, Abort)
            else p)
        val sprogs0_ws = for(p1<-progs) yield p1.recSplit(vars, specname,callerproc)
        val ws = snds(sprogs0_ws)
        val sprogs = Map2((p1: PExpr, sp : PExpr)=>
                          if (p1.ifp && (p1.prog2 eq Skip)) {
                              if(p1.prog1 eq sp.prog1) p1
                              else If0(p1.bxp, sp.prog1, None)
                          }
                          else sp, progs0, fsts(sprogs0_ws))
        // Only variables assigned in every alternative count as assigned.
        val w=(ws.reduceLeft(detintersection_eq[Xov] _))
        val prog2 =
       if(Forall2((_: PExpr) eq (_: PExpr), progs, sprogs)) this.asInstanceOf[Prog] else When(sprogs.reduceRight(Por(_, _)))
        (prog2, w)

    case Exprprog(_) => (this.asInstanceOf[Prog], List())

    case Precall(_, _) => 
      throw Usererror(List("recSplit called with precall"))

    case Annotated(optlabel, optaction, annotation, optProg) =>
      val (soptProg, w) = {
        val soptProg_w = optProg.map(_.recSplit(vars, specname,callerproc))
        val soptProg = soptProg_w.map(_._1)
        val w=soptProg_w.map(_._2) getOrElse List()
        (soptProg, w)
      }

      // Unlabeled annotations are checked here, and assertions with gencutassertp are exempt from
      // the variable check.
      if(optlabel.isEmpty) {
        //Rule 1: Assertions for loop must be within ... |[ . .. ]|
        //Rule 2: x used for where or invariant or annotation after end at innermost loop must be in vars
        val ann_used_vars = ListFct.detunion_reduce_eq (annotation filter (!_.gencutassertp) map (_.vars))
        val illegal_vars =
          Primitive.detdifference_eq(ann_used_vars, vars)
        if (!illegal_vars.isEmpty) {
          // This always finds an assertion, since illegal_vars is non-empty only if some assertion
          // uses a variable outside vars.
          val assertion =((annotation filter (!_.gencutassertp)) find (x => ! Primitive.subsetp_eq(x.vars, vars)) ).get 
          throw Typeerror(xformat("Assertion ~A uses illegal variables ~{~A~^, ~}", assertion,
                                  Primitive.detdifference_eq(assertion.vars, vars)))
        }
        else {
          (if(soptProg.orNull eq optProg.orNull) this 
          else Annotated(optlabel, optaction, annotation, soptProg),  w)
        }
      }
      else {
        // Labeled annotations are checked in full, with no gencutassertp exemption.
        val ann_used_vars = ListFct.detunion_reduce_eq( annotation map (_.vars))  // full range here, not annotation filter (!_.gencutassertp) ...
        val illegal_vars =
          Primitive.detdifference_eq(ann_used_vars, vars)
        if (!illegal_vars.isEmpty) throw Typeerror(xformat("Assertion at label ~A uses illegal variables ~{~A~^, ~}", optlabel.get, illegal_vars))
        else {
          // here the assertion is changed since this Annotated is moved inside Labeled3.
            // this is necessary since it uses "value" which is only available in Labeled3.)
          addLabelAndVars(optlabel.get, callerproc, vars) // TODO Think about the order!
          // This throws if the label has already been registered for this specification.
          addLabelAndAssertion(optlabel.get,specname, callerproc, annotation)
          // The identity substitution on vars records exactly the variables visible at the label.
          val substlist = Substlist(vars, vars) //Very important Termlet must contain variables
          (Labeled3(optlabel.get, callerproc, optaction, substlist, soptProg), w)
        }
      }

    case Labeled3(label, proc0, optaction, substlist, optProg) =>
      val (soptProg, w) = {
        val soptProg_w = optProg.map(_.recSplit(vars, specname, callerproc))
        val soptProg = soptProg_w.map(_._1)
        val w=soptProg_w.map(_._2) getOrElse List()
        (soptProg, w)
      }
      // The visible variables are recomputed from the current vars, replacing those stored in the
      // old Labeled3.
      addLabelAndVars(label, callerproc, vars) // TODO Think harder about the order!
      //Since a Labeled3 is only split by a label, we forward no assertions. I.e. splitting the program twice will lose all annotations!
      addLabelAndAssertion(label, specname, callerproc, List())
      // The procedure is replaced by callerproc, so the label always belongs to the procedure
      // being split.
      val newSubstlist = Substlist(vars, vars)
      (if((soptProg.orNull eq optProg.orNull) && (proc0 eq callerproc) && (substlist eq newSubstlist)) this
      else Labeled3(label, callerproc, optaction, newSubstlist, soptProg),
      w)

    case ReturnProg(_, _) => (this.asInstanceOf[Prog], List())

    case ReturnAsg(_, _) => throw Usererror(List("recSplit called with ReturnAsg"))
  }
}
