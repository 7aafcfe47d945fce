/*
 * Strips ghost code from a program tree (rmGhost) or checks that a program may itself serve as
 * ghost code (okGhost), both by recursion over the construct kinds and both throwing Typeerror on
 * anything they refuse. rmGhost rebuilds each construct from its cleaned parts, and several cases
 * return self when no part changed by reference, so untouched subtrees are shared. Tests must be
 * ghost-free, except that a conditional or choose whose bodies assign only ghost variables is
 * dropped instead. Calls defer to the RmGhostProcType recorded for the callee, and ghost let
 * bindings widen the ghost set for their body. okGhost rejects While, Loop, TryCatch, IntPar and
 * similar constructs, and allows calls only to PureGhostProc callees.
 */
package kiv.prog

import kiv.expr.{PExpr, Xov}
import kiv.util.Typeerror
import kiv.printer.Prettyprint._
import kiv.util.Primitive._

trait rmghostProg { self: Prog =>

def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map [Proc, RmGhostProcType]
           ): PExpr = {
  /* rmghost(ghostvars) removes all ghost updates from a program.
     - ghostvars is a list of variables considered ghost vars.
   */
  self match {


    /****************************************
    *     Parallel assignment  a1,...       *
    ****************************************/
    case Parasg1(assignlist1) => {
      // smapcan joins the lists that the assignments return, so assignments to ghost variables
      // vanish; the eq test treats an identical list as no change, and an emptied list becomes
      // Skip.
      val sassignlist1 = smapcan((_ : Assign).rmGhost(ghostvars, rmGhostProcTypes), assignlist1)
      if (assignlist1 eq sassignlist1)
        self
      else if (sassignlist1.isEmpty) Skip
           else Parasg1(sassignlist1)
    }

    case Comp(prog1,prog2) => {
      // Example: g := 1; x := 2 with g ghost turns the first part into Skip, so the result is x :=
      // 2 alone rather than a composition with Skip.
      val (rprog1, rprog2) = (prog1.rmGhost(ghostvars, rmGhostProcTypes),
                              prog2.rmGhost(ghostvars, rmGhostProcTypes))
      if ((prog1 eq rprog1) && (prog2 eq rprog2))
        self
      else if (rprog1 eq Skip) rprog2
           else if (rprog2 eq Skip) rprog1
                else Comp(rprog1,rprog2)
    }

    case ai: AnyIf => {
      val sbxp = ai.bxp.rmGhost(ghostvars, rmGhostProcTypes)
      // A test whose cleaned form mentions a ghost variable is tolerated only when both branches
      // assign nothing but ghost variables, in which case the whole conditional becomes Skip;
      // otherwise the error names the non-ghost variables the branches assign.
      val ghost = !disjoint_eq(sbxp.vars, ghostvars)
      if (ghost) {
        val ghostbxp = detintersection_eq(sbxp.vars, ghostvars)
        if (subsetp_eq(ai.prog1.asgvars, ghostvars) && subsetp_eq(ai.prog2.asgvars, ghostvars))
          return Skip;
        val bodyvs = detunion_eq(detdifference_eq(ai.prog1.asgvars, ghostvars),
                                 detdifference_eq(ai.prog2.asgvars, ghostvars))
        throw Typeerror (xformat ("rmGhost: Illegal ~A, where test depends on ghost variables ~{~A~^, ~}, but body assigns non-ghost variables ~{~A~^, ~}", self, ghostbxp, bodyvs))
      };

      val sprog1 = ai.prog1.rmGhost (ghostvars, rmGhostProcTypes)
      val soptprog20 = ai.optprog2.map(_.rmGhost (ghostvars, rmGhostProcTypes))
      // an else branch that only became skip by removing ghost code is dropped
      val soptprog2 = ai.optprog2 match {
        case Some(Skip) => soptprog20
        case _ => if (soptprog20 == Some(Skip)) None else soptprog20}
      ai.AnyIf(sbxp, sprog1, soptprog2)
    }

    case Throw0(_,_) => throw Typeerror (List ("rmGhost called with Throw"))

    case TryCatch(_,_) => throw Typeerror (List ("rmGhost called with TryCatch"))

    case MatchProg(_,_) => throw Typeerror (List ("rmGhost called with MatchProg"))

    case aw: AnyWhile => {
      val sbxp = aw.bxp.rmGhost(ghostvars, rmGhostProcTypes)
      // Unlike a conditional, a loop whose cleaned test mentions a ghost variable is always
      // rejected, even when its body assigns only ghost variables.
      val ghost = !disjoint_eq(sbxp.vars, ghostvars)
      if (ghost) {
        val is = detintersection_eq(sbxp.vars, ghostvars)
        throw Typeerror (xformat ("rmGhost: Illegal  ~A, where test depends on ghost variables ~{~A~^, ~}", self,is))
      }
      ;
      val sprog = aw.prog.rmGhost (ghostvars, rmGhostProcTypes)
      // The loop is rebuilt through aw.AnyWhile even when neither the test nor the body changed.
      aw.AnyWhile(sbxp,sprog)
    }

    case Loop(prog,cxp) => {
      // The counter is checked as it stands, with no ghost code removed from it first.
      val ghost = !disjoint_eq(cxp.vars, ghostvars)
      if (ghost) {
        val is = detintersection_eq(cxp.vars, ghostvars)
        throw Typeerror (xformat ("rmGhost: Illegal ~A, where counter depends on ghost variables ~{~A~^, ~}", self,is))
      }
      ;
      val sprog = prog.rmGhost(ghostvars, rmGhostProcTypes)
      if (prog eq sprog)
        self
      else Loop(sprog,cxp)
    }

    case call @ Call(proc,apl) => {
        // The callee's recorded kind builds the result: PureGhostProc gives Skip, PureNonGhostProc
        // gives the unchanged call, and GhostRemovableProc gives a call to the reduced procedure.
        val optRmGhostType = rmGhostProcTypes.get(proc)
        optRmGhostType match {
          case None => throw Typeerror ("rmGhost: Call to unknown procedure " + proc.procsym.name + ".")
          case Some(rmGhostProcType) => rmGhostProcType.mkRmGhostCall(call,ghostvars)
        }
    }

    case Bcall(_,_,_) => throw Typeerror (List("rmGhost called with Bcall"))

    case let: AnyLet => {
      val (ghostlets,nonghostlets) =
        // A binding is ghost when rvardeclp is false and its term mentions a ghost variable; its
        // variable then joins the ghost set for the body. Example: let y = g + 1 in (y := 0; x :=
        // 1) with g ghost makes y ghost and drops y := 0, and since no bindings are left it yields
        // just x := 1.
        vdl.partition (vd => !vd.rvardeclp && !disjoint_eq(vd.term.vars, ghostvars))
      val newghostvars = ghostlets.map (_.vari)
      if (!newghostvars.isEmpty)
        println (xformat("Warning: ~A binds new ghost variables ~{~A~^, ~}",
                         self,newghostvars))
      val sprog = prog.rmGhost(newghostvars:::ghostvars,
                               rmGhostProcTypes)
      // Because partition keeps order, vdl == nonghostlets holds exactly when no binding was
      // ghost.
      if ((prog eq sprog) && (vdl == nonghostlets)) self
      else if (nonghostlets.isEmpty) sprog  else let.AnyLet(nonghostlets,sprog)
    }

    case Skip => self

    case Abort => self

    case choose: AnyChoose => {
      val ghost = !disjoint_eq(choose.simplebxp.vars, ghostvars)
      if (ghost) {
        val ghostbxp = detintersection_eq(choose.simplebxp.vars, ghostvars)
        // Variables of choosevl count as ghost for the first body only, so assigning them there
        // does not prevent dropping the choose; as with conditionals, a ghost-dependent test
        // yields either Skip or an error.
        if (subsetp_eq(choose.prog.asgvars, choose.choosevl ::: ghostvars) && subsetp_eq(choose.prog2.asgvars, ghostvars))
          return Skip;
        val bodyvs = detunion_eq(detdifference_eq(choose.prog.asgvars, choose.choosevl ::: ghostvars),
                                 detdifference_eq(choose.prog2.asgvars, ghostvars))
        throw Typeerror (xformat ("rmGhost: Illegal ~A, where test depends on ghost variables ~{~A~^, ~}, but body assigns non-ghost variables ~{~A~^, ~}", self, ghostbxp, bodyvs))
      };
      
      val sprog = prog.rmGhost(ghostvars, rmGhostProcTypes)
      val sprog2 = prog2.rmGhost(ghostvars, rmGhostProcTypes)
      // The choose keeps its original variables and test, which were found ghost-free above.
      choose.AnyChoose(choose.choosevl,choose.simplebxp,sprog,sprog2)
    }

    case Forall(_,_,_,_) => throw Typeerror ("rmGhost called with Forall")

    case Pblocked =>
      throw Typeerror ("rmGhost called with Pblocked")

    case unary: UnaryProg => {
      val rprog = prog.rmGhost (ghostvars, rmGhostProcTypes)
      unary.UnaryProg(rprog)
    }

    case Await(bxp) =>
      // An await is kept unchanged when its test is ghost-free and rejected otherwise; it has no
      // body to clean.
      if (disjoint_eq(bxp.vars, ghostvars)) self
      else {
        val is = detintersection_eq(bxp.vars, ghostvars)
        throw Typeerror (xformat ("rmGhost: ~A with text involving ghost variables ~{~A~^, ~} not allowed", self, is))
      }

    case por: AnyPor => {
      // Both alternatives are cleaned independently, and the construct is always rebuilt.
      val sprog1 = por.prog1.rmGhost (ghostvars, rmGhostProcTypes)
      val sprog2 = por.prog2.rmGhost (ghostvars, rmGhostProcTypes)
      por.AnyPor(sprog1,sprog2)
    }

    case Atomic(movertype,bxp,prog) => {
      // The test must be ghost-free; ghost code is removed from the body.
      if (disjoint_eq(bxp.vars, ghostvars)) {
        val sprog = prog.rmGhost(ghostvars, rmGhostProcTypes)
        if (prog eq sprog) self
        else Atomic(movertype,bxp,sprog)
      }
      else {
        val is = detintersection_eq(bxp.vars, ghostvars)
        throw Typeerror (xformat ("rmGhost: ~A with test involving ghost variables ~{~A~^, ~} not allowed", self,is ))
      }
    }

    case Exprprog(_) =>
      throw Typeerror ("rmGhost: Exprprog not allowed")

    case Precall(_,_) =>
      throw Typeerror(xformat ("rmGhost: ~A not allowed", self))

    case Annotated(optlabel,optaction,annotation,optprog) => {
      val sprog = optprog.map (_.rmGhost(ghostvars, rmGhostProcTypes))
      // Labels get a leading underscore, so L becomes _L. The new Some is never eq to the old one,
      // so a labelled Annotated is always rebuilt; None maps to None, and orNull lets two absent
      // values compare equal.
      val slabel = optlabel.map ("_"+_)
      if ((sprog.orNull eq optprog.orNull) && (slabel eq optlabel))
        self
      else
        Annotated(slabel,optaction,annotation,sprog)
    }

    case Labeled3(label,proc,optaction,substlist,optprog) => {
      val sprog = optprog.map (_.rmGhost(ghostvars, rmGhostProcTypes))
      // Labeled3 is always rebuilt, with its label prefixed by an underscore as in Annotated.
      val slabel = "_"+label
      Labeled3(slabel,proc,optaction,substlist,sprog)
    }

    case ReturnProg(optlab,optret) => {
      val soptret = optret.map(_.rmGhost (ghostvars, rmGhostProcTypes))
      if (optret.orNull eq soptret.orNull) self
      else ReturnProg(optlab, soptret)
    }

    case ReturnAsg(optXov,body) => {
      val sbody = body.rmGhost(ghostvars, rmGhostProcTypes)
      // As for an Asg, the returned term is cleaned first and must then be ghost-free.
      if (!disjoint_eq(sbody.vars, ghostvars)) {
        val is = detintersection_eq(sbody.vars, ghostvars)
        throw Typeerror (xformat ("rmGhost: Term ~A assigned to ~A contains ghost variables ~{~A~^, ~}", body,optXov,is ))
      };
      if (body eq sbody) self
      else ReturnAsg (optXov,sbody)
    }

    case IntPar(_,_,_,_,_,_) =>
       throw Typeerror(xformat ("rmGhost: ~A not allowed", self))

    case _: AnyPar =>
       throw Typeerror(xformat ("rmGhost: ~A not allowed", self))

    case Await(_) =>
       throw Typeerror(xformat ("rmGhost: ~A not allowed", self))
  }
}

  // checks that the program only uses constructs allowed in ghost code
  def okGhost(rmGhostProcTypes: Map [Proc, RmGhostProcType]
             ): Unit = {
  self match {

    /****************************************
    *     Parallel assignment  a1,...       *
    ****************************************/
    case Parasg1(assignlist1) => ()

    case Comp(prog1,prog2) => {
      prog1.okGhost(rmGhostProcTypes)
      prog2.okGhost(rmGhostProcTypes)
    }

    case _: AnyIf => {
      prog1.okGhost(rmGhostProcTypes)
      if (! optprog2.isEmpty)
        optprog2.get.okGhost(rmGhostProcTypes)
    }

    case TryCatch(_,_) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case MatchProg(_,_) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case Throw0(_,_) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    // While, Itlwhile, Pstar and Loop are each rejected, so accepted ghost code contains none of
    // these loop forms.
    case While(_,_) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case Itlwhile(_,_) =>
      throw Typeerror (xformat ("While* loop ~A not allowed in ghost code",self))

    case Pstar(_) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case Loop(prog,cxp) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case Call(proc,apl) => {
      val optoptfpl = rmGhostProcTypes.get(proc)

      optoptfpl match {
        // Only a callee recorded as PureGhostProc passes; a missing entry and any other kind both
        // raise a Typeerror.
        case None => throw Typeerror ("okGhost: Call to unknown procedure " + proc.procsym.name + ".")
        case Some(PureGhostProc) => ()
        case Some(_) => throw Typeerror ("okGhost: Call to non-ghostcode procedure " + proc.procsym.name + ".")
      }
    }

    case Bcall(_,_,_) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case let: AnyLet => {
      // Only the let body is checked; the bindings are not inspected.
      let.prog.okGhost(rmGhostProcTypes)
    }

    case Skip => ()

    case Abort => ()

    case choose: AnyChoose => {
      choose.prog.okGhost(rmGhostProcTypes)
      choose.prog2.okGhost(rmGhostProcTypes)
    }

    case Forall(_,_,_,_) => throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case Pblocked =>
      throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case IntPar(_,_,_,_,_,_) =>
       throw Typeerror(xformat ("okGhost: ~A not allowed in ghost code", self))

    case _: AnyPar =>
       throw Typeerror(xformat ("okGhost: ~A not allowed in ghost code", self))

    case Await(_) =>
       throw Typeerror(xformat ("okGhost: ~A not allowed in ghost code", self))

    case por: AnyPor => {
      por.prog1.okGhost(rmGhostProcTypes)
      por.prog2.okGhost(rmGhostProcTypes)
    }

    case Atomic(movertype,bxp,prog) => {
      // For Atomic only the body is checked, not the test.
      prog.okGhost(rmGhostProcTypes)
    }

    case Exprprog(_) =>
      throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case Precall(_,_) =>
      throw Typeerror (xformat ("okGhost: ~A not allowed in ghost code", self))

    case When(prog) => {
      prog.okGhost(rmGhostProcTypes)
    }

    // A ReturnProg is accepted as is, whereas a ReturnAsg has its body checked.
    case ReturnProg(_,optret) => ()

    case Annotated(optlabel,optaction,annotation,optprog) => {
      optprog.foreach (_.okGhost(rmGhostProcTypes))
    }

    case Labeled3(label,proc,optaction,substlist,optprog) => {
      optprog.foreach (_.okGhost(rmGhostProcTypes))
    }

    case ReturnAsg(optXov,body) => {
      body.okGhost(rmGhostProcTypes)
    }
  }
}

}
