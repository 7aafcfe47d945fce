/*
 * Compares two programs for structural equality while ignoring annotations and labels.
 * equal_mod_assertions first strips leading annotated or labeled wrappers from both sides with
 * rm_leading_lab, then passes the remaining programs to eql_mod_as. eql_mod_as matches on the
 * constructor of this, checks that cobj is the same kind through its predicate, and compares
 * non-program fields with ==. Subprograms are compared through equal_mod_assertions, so wrappers
 * are stripped again at every level of nesting. Compositions and parallel or choice forms are
 * flattened to lists, stripped element by element, and compared pairwise with Forall2.
 */
package kiv.prog

import kiv.expr._

import kiv.util.Primitive._

import kiv.util.Typeerror

import EqualmodAssertions._

trait EqualmodAssertionsProg { self: Prog =>
/** Equality modulo assertions: remove leading annotated labeled */
def rm_leading_lab: Option[Prog] = 
  // A program that is annotated or labeled is replaced by its optProg, repeatedly, until a plain
  // program remains; an empty optProg along the way yields None.
  if (!annotatedp && !labeledp) Some(this) 
  else optProg.flatMap(_.rm_leading_lab)

def equal_mod_assertions(cobj: PExpr): Boolean = {
  val rmthis = rm_leading_lab; val rmcobj = cobj.rm_leading_lab
  // Two sides that both strip to nothing count as equal, while exactly one empty side makes them
  // unequal.
  if (rmthis.isEmpty) rmcobj.isEmpty
  else rmcobj.nonEmpty && rmthis.get.eql_mod_as(rmcobj.get)}

def eql_mod_as(cobj:Prog) : Boolean = this match {
 // Leaf forms like this one are compared with plain ==, with no stripping inside them.
 case pa:Parasg1 => this == cobj
 case _:Comp =>  cobj.compp &&
   { val split1 = rm_leading_labs_pexpr(comp_to_list)
     val split2 = rm_leading_labs_pexpr(cobj.comp_to_list)
    Forall2((x:Prog,y:Prog) => x.equal_mod_assertions(y),split1,split2)}
 case If0(bxp,prog1,optprog2) =>
    cobj.ifp && bxp==cobj.bxp &&
    prog1.equal_mod_assertions(cobj.prog1) &&
    (if (optprog2.isEmpty) cobj.optprog2.isEmpty
     else cobj.optprog2.nonEmpty && optprog2.get.equal_mod_assertions(cobj.optprog2.get))
 case Itlif0(bxp,prog1,optprog2) =>
    cobj.itlifp && bxp==cobj.bxp &&
    prog1.equal_mod_assertions(cobj.prog1) &&
    (if (optprog2.isEmpty) cobj.optprog2.isEmpty
     else cobj.optprog2.nonEmpty && optprog2.get.equal_mod_assertions(cobj.optprog2.get))
 case TryCatch(prog1,handlers) =>
  cobj.trycatchp && prog1.equal_mod_assertions(cobj.prog) &&
  Forall2((h1:ExceptionHandler,h2:ExceptionHandler) => h1.equal_mod_assertions(h2), 
          handlers, cobj.handlers)
 case MatchProg(matchVar,matchCases) =>
  cobj.matchprogp && matchVar==cobj.matchVar &&
  Forall2((mc:MatchCase, cmc:MatchCase) => 
                mc.matchPat == cmc.matchPat && 
                mc.prog.equal_mod_assertions(cmc.prog), 
          matchCases, cobj.matchCases)
 case _:Throw0 => this == cobj
 case While(bxp,prog1) =>
   cobj.whilep && bxp==cobj.bxp && prog1.equal_mod_assertions(cobj.prog)
 case Itlwhile(bxp,prog1) =>
   cobj.itlwhilep && bxp==cobj.bxp && prog1.equal_mod_assertions(cobj.prog)
 case Loop(prog1,cxp) =>
   cobj.loopp && prog1.equal_mod_assertions(cobj.prog) && cxp == cobj.cxp
 case Call(proc,apl) =>
   cobj.callp && proc == cobj.proc && apl==cobj.apl
 case Bcall(proc,apl,cxp) =>
   cobj.bcallp && proc == cobj.proc && apl==cobj.apl && cxp == cobj.cxp
 case Let(vdl,prog1) =>
   cobj.letp && vdl==cobj.vdl && prog1.equal_mod_assertions(cobj.prog)
 case Itllet(vdl,prog1) =>
   cobj.itlletp && vdl==cobj.vdl && prog1.equal_mod_assertions(cobj.prog)
 case Skip => this == cobj
 case Abort => this == cobj
 case Choose(choosevl,bxp,prog,prog2) =>
   // The condition is compared with cobj.simplebxp rather than cobj.bxp.
   cobj.choosep && list_equals_eq(choosevl, cobj.choosevl) && bxp == cobj.simplebxp &&
    prog.equal_mod_assertions(cobj.prog) &&
    prog2.equal_mod_assertions(cobj.prog2)
 case Itlchoose(choosevl,bxp,prog,prog2) =>
   cobj.itlchoosep && list_equals_eq(choosevl, cobj.choosevl) && bxp == cobj.simplebxp &&
    prog.equal_mod_assertions(cobj.prog) &&
    prog2.equal_mod_assertions(cobj.prog2)
 case Forall(forallvl,bxp,prog1,orgf)  =>
    // The kind test passes orgf to forallp, so that flag must agree as well as the variables,
    // condition and body.
    cobj.forallp(orgf) && list_equals_eq(forallvl, cobj.forallvl) &&
    bxp==cobj.bxp && prog1.equal_mod_assertions(cobj.prog)
 case Pblocked => this == cobj
 case Pstar(p) => cobj.pstarp && p.equal_mod_assertions(cobj.prog)
 case When(p) => cobj.whenp && p.equal_mod_assertions(cobj.prog)
 case IntPar(lbl1,prog1,lbl2,prog2,fair,precedence) =>
    // The kind test intparp receives fair and precedence, so those settings take part; the labels
    // lbl1 and lbl2 are compared with ==.
    cobj.intparp(fair,precedence) && lbl1 == cobj.lbl1 && lbl2 == cobj.lbl2 &&
    prog1.equal_mod_assertions(cobj.prog1) &&
    prog2.equal_mod_assertions(cobj.prog2)
 case Rpar(prog1,prog2) =>
    cobj.rparp && prog1.equal_mod_assertions(cobj.prog1) &&
    prog2.equal_mod_assertions(cobj.prog2)
 case _:Spar => cobj.sparp &&
  { val split1 = rm_leading_labs_pexpr(spar_to_list)
   val split2 = rm_leading_labs_pexpr(cobj.spar_to_list)
   Forall2((x:Prog,y:Prog) => x.equal_mod_assertions(y),split1,split2)}
 case _:Apar => cobj.aparp &&
  { val split1 = rm_leading_labs_pexpr(spar_to_list)
   val split2 = rm_leading_labs_pexpr(cobj.spar_to_list)
   Forall2((x:Prog,y:Prog) => x.equal_mod_assertions(y),split1,split2)}
 case _:Await => this == cobj
 case _:Por =>  cobj.porp &&
         { val split1 = rm_leading_labs_pexpr(por_to_list)
           val split2 = rm_leading_labs_pexpr(cobj.por_to_list)
          Forall2((x:Prog,y:Prog) => x.equal_mod_assertions(y),split1,split2)}
 case _:Itlpor =>  cobj.itlporp &&
         { val split1 = rm_leading_labs_pexpr(por_to_list)
           val split2 = rm_leading_labs_pexpr(cobj.por_to_list)
          Forall2((x:Prog,y:Prog) => x.equal_mod_assertions(y),split1,split2)}
 case Atomic(movertype,bxp,prog1) => cobj.atomicp && movertype == cobj.movertype &&
    bxp == cobj.simplebxp && prog1.equal_mod_assertions(cobj.prog)
 case Exprprog(_) => this == cobj
 case Precall(_, _) => this == cobj
 case ReturnProg(_, _) => this == cobj
 case ReturnAsg(vr,body) => cobj.returnasgp &&
    (cobj match { case ReturnAsg(cvr,_) => vr == cvr; case _ => false }) &&
    body.equal_mod_assertions(cobj.body)
 // Annotated and labeled forms are expected to be stripped by rm_leading_lab before this match, so
 // meeting one raises Typeerror instead of returning false.
 case _:Annotated | _:Labeled3 => 
    throw Typeerror("Unexpected annotated program in eql_mod_as")
}
}
