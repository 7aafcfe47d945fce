/**
These are prog constructors dealt with during parsing.
*/

package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

/**
 * Defines the parser's intermediate program nodes. Each one keeps the source tokens of one
 * construct and its sub-terms, and answers locations, progTokens and labelTokens by concatenating
 * its own tokens with its children's. Abstract families (nullary, binary, interleaving, if,
 * metavariable) share this plumbing. Most concrete nodes add prog_constr, which builds the final
 * Prog from converted children, and patprog_constr, which builds the matching PatProg pattern.
 * Every node also inherits a mutable resprog slot.
 */
abstract class PreProg extends PrePExpr with PreProgExtractFct {
  /**
   * Answers true for every node of this hierarchy.
   */
  override def preprogp: Boolean = true
  /**
   * The `= _` initializer leaves it null; nothing in this file assigns it, so read it only after
   * other code has set it.
   */
  var resprog: PExpr = _
  /**
   * Program nodes put their keywords into progTokens; keywordTokens stays empty for all of them.
   */
  override def keywordTokens: List[StringAndLocation] = Nil
}

//--------------------------------------------------------------------------------------
abstract class NullaryPreProg extends PreProg {
  /**
   * With no children to convert, the constructor is a ready value instead of a function.
   */
  def prog_constr: Prog
  def patprog_constr: PatProg
  //--------------------------------------------------------------------------------------
  val progToken: StringAndLocation
  /**
   * The construct's single keyword is its only prog token and, below, its only location.
   */
  def progTokens: List[StringAndLocation] = List(progToken)
  //--------------------------------------------------------------------------------------
  def labelTokens: List[PreLabelToken] = Nil
  override def locations: List[Location] = List(progToken.loc)
}

case class PreSkip(progToken: StringAndLocation) extends NullaryPreProg {
  /**
   * Skip is accepted both as Prog and as PatProg, so both constructors return the same object;
   * Abort and Pblocked below follow the same pattern.
   */
  def prog_constr: Prog = Skip
  def patprog_constr: PatProg = Skip 
}

case class PreAbort(progToken: StringAndLocation) extends NullaryPreProg {
  def prog_constr: Prog = Abort
  def patprog_constr: PatProg = Abort 
}

case class PrePblocked(progToken: StringAndLocation) extends NullaryPreProg {
  def prog_constr: Prog = Pblocked
  def patprog_constr: PatProg = Pblocked 
}

//--------------------------------------------------------------------------------------
case class PreAtomic(progToken: StringAndLocation, movertype: AtomicMoverType, expr: PreExpr, prog: PrePExpr) extends PreProg {
  /**
   * The keyword comes first, then the expression, then the body; movertype has no source position
   * and adds nothing.
   */
  override def locations: List[Location] = progToken.loc :: expr.locations ++ prog.locations
  def progTokens: List[StringAndLocation] = progToken :: expr.progTokens ::: prog.progTokens
  def labelTokens: List[PreLabelToken] = expr.labelTokens ::: prog.labelTokens  
}


//--------------------------------------------------------------------------------------
abstract class BinaryPreProg extends PreProg {
  /**
   * Both operands are declared as one abstract pair, filled by each case class from its
   * constructor parameters.
   */
  val prog1, prog2 : PrePExpr
  val progToken: Option[StringAndLocation] //not all binary progs have a token (e.g. comp)
  /**
   * Takes the two converted operands, left then right.
   */
  def prog_constr: (PExpr, PExpr) => Prog
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg
  /**
   * Example: for PrePor this is prog1's locations, the or token's location, then prog2's; for
   * PreComp the None token adds nothing, leaving prog1's followed by prog2's.
   */
  override def locations: List[Location] = prog1.locations ++ progToken.map(_.loc).toList ++ prog2.locations
  def progTokens: List[StringAndLocation] = prog1.progTokens ::: progToken.toList ::: prog2.progTokens
  def labelTokens: List[PreLabelToken] = prog1.labelTokens ::: prog2.labelTokens  
}

case class PreComp(prog1 : PrePExpr, prog2 : PrePExpr) extends BinaryPreProg {
  /**
   * No keyword token is kept, so locations and progTokens hold only the operands' entries.
   */
  val progToken: Option[StringAndLocation] = None
  def prog_constr: (PExpr, PExpr) => Prog = ProgConstrs.mkcomp _
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatComp(_,_) 
}

case class PreRpar(prog1 : PrePExpr,prog2 : PrePExpr) extends BinaryPreProg {
  val progToken: Option[StringAndLocation] = None
  /**
   * The result types Rpar, Spar and Apar narrow the declared Prog; Scala allows this because
   * function results are covariant.
   */
  def prog_constr: (PExpr, PExpr) => Rpar = ProgConstrs.mkrpar _
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatRpar(_,_) 
}

case class PreSpar(prog1 : PrePExpr,prog2 : PrePExpr) extends BinaryPreProg {
  val progToken: Option[StringAndLocation] = None
  def prog_constr: (PExpr, PExpr) => Spar = ProgConstrs.mkspar _
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatSpar(_,_) 
}

case class PreApar(prog1 : PrePExpr,prog2 : PrePExpr) extends BinaryPreProg {
  val progToken: Option[StringAndLocation] = None
  /**
   * The import excludes kiv.mvmatch's Apar, so this name cannot resolve to that one.
   */
  def prog_constr: (PExpr, PExpr) => Apar = ProgConstrs.mkapar _
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatApar(_,_) 
}

case class PrePor(prog1 : PrePExpr, orToken: StringAndLocation,prog2 : PrePExpr) extends BinaryPreProg {
  val progToken: Option[StringAndLocation] = Some(orToken)
  /**
   * Built directly with the Por constructor, not through ProgConstrs.
   */
  def prog_constr: (PExpr, PExpr) => Prog = new Por(_,_)
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatPor(_,_) 
}

case class PreItlpor(prog1 : PrePExpr, itlorToken: StringAndLocation, prog2 : PrePExpr) extends BinaryPreProg {
  val progToken: Option[StringAndLocation] = Some(itlorToken)
  def prog_constr: (PExpr, PExpr) => Prog = new Itlpor(_,_)
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatItlpor(_,_) 
}

//--------------------------------------------------------------------------------------
abstract class Interleaving extends PreProg {
  /**
   * Always None here, so interleavings add no keyword token of their own.
   */
  val progToken: Option[StringAndLocation] = None
  val label1: PreExpr
  val prog1 : PrePExpr
  val label2: PreExpr
  val prog2 : PrePExpr
  /**
   * Source order: the first label and program, then the second label and program.
   */
  override def locations: List[Location] = label1.locations ++ prog1.locations ++ progToken.map(_.loc).toList ++ label2.locations ++ prog2.locations
  /**
   * Only the two programs give prog tokens; the labels add locations and label tokens but no prog
   * tokens.
   */
  def progTokens: List[StringAndLocation] = prog1.progTokens ::: progToken.toList ::: prog2.progTokens
  def labelTokens: List[PreLabelToken] = label1.labelTokens ::: prog1.labelTokens ::: label2.labelTokens ::: prog2.labelTokens
  /**
   * Arguments are the converted label1, prog1, label2 and prog2, in that order.
   */
  def prog_constr: (Expr,PExpr,Expr,PExpr) => Prog
  def patprog_constr: (PatExpr, PatPExpr,PatExpr,PatPExpr) => PatProg

}

case class PreIntPar(val label1: PreExpr,val prog1 : PrePExpr,val label2: PreExpr, val prog2 : PrePExpr, fair : Boolean, precedence : IntParPrecedence) extends Interleaving {
  /**
   * fair and precedence are fixed from this node, so the function waits only for the four
   * converted children.
   */
  def prog_constr: (Expr,PExpr,Expr,PExpr) => Prog = ProgConstrs.mkintpar(_,_,_,_,fair,precedence)
  /**
   * Ten pattern classes, one per precedence and fairness pair: for example, PrecLeft with fair =
   * false yields PatNfiparl, and PrecSame with fair = true yields PatIpar.
   */
  def patprog_constr: (PatExpr, PatPExpr,PatExpr,PatPExpr) => PatProg = precedence match {
    case PrecSame => if (fair) new PatIpar(_,_,_,_) else new PatNfipar(_,_,_,_)
    case PrecLeft => if (fair) new PatIparl(_,_,_,_) else new PatNfiparl(_,_,_,_)
    case PrecRight => if (fair) new PatIparr(_,_,_,_) else new PatNfiparr(_,_,_,_)
    case PrecLeftBlocked => if (fair) new PatIparlb(_,_,_,_) else new PatNfiparlb(_,_,_,_)
    case PrecRightBlocked => if (fair) new PatIparrb(_,_,_,_) else new PatNfiparrb(_,_,_,_)
  }
}

//--------------------------------------------------------------------------------------
abstract class PreAnyIf extends PreProg {
  val bxp: PrePExpr
  val prog1 : PrePExpr
  val prog2 : Option[PrePExpr] //may be omitted
  val ifToken: StringAndLocation; val thenToken: StringAndLocation; val elseToken: Option[StringAndLocation]
  /**
   * A missing else branch adds nothing, because toList on None is empty and flatMap then yields no
   * tokens.
   */
  def labelTokens: List[PreLabelToken] = bxp.labelTokens ::: prog1.labelTokens ::: prog2.toList.flatMap(_.labelTokens)
  /**
   * Keyword tokens come first (if, then, optional else), followed by those of the condition and
   * the branches.
   */
  def progTokens: List[StringAndLocation] = List(ifToken, thenToken) ::: elseToken.toList  ::: bxp.progTokens  ::: prog1.progTokens  ::: prog2.toList.flatMap(_.progTokens)
  /**
   * Example: `if b then p` with no else gives the if location, the then location, b's locations,
   * then p's.
   */
  override def locations: List[Location] =  ifToken.loc :: thenToken.loc :: elseToken.toList.map(_.loc) ::: bxp.locations ::: prog1.locations ::: prog2.toList.flatMap(_.locations)
  /**
   * The third argument is None when the source had no else branch.
   */
  def prog_constr: (PExpr,PExpr,Option[PExpr]) => Prog
  def patprog_constr: (PatPExpr,PatPExpr,Option[PatPExpr]) => PatProg
}

case class PreIf(val ifToken: StringAndLocation, val bxp: PrePExpr, val thenToken: StringAndLocation, val prog1 : PrePExpr, val elseToken: Option[StringAndLocation], val prog2 : Option[PrePExpr]) extends PreAnyIf {
  def prog_constr: (PExpr,PExpr,Option[PExpr]) => Prog = ProgConstrs.mkif _
  def patprog_constr: (PatPExpr,PatPExpr,Option[PatPExpr]) => PatProg = new PatIf0(_,_,_) 
}

case class PreItlIf(val ifToken: StringAndLocation, val bxp: PrePExpr, val thenToken: StringAndLocation, val prog1 : PrePExpr, val elseToken: Option[StringAndLocation], val prog2 : Option[PrePExpr]) extends PreAnyIf {
  /**
   * Differs from PreIf only in the constructors it hands out: mkitlif and PatItlif0.
   */
  def prog_constr: (PExpr,PExpr,Option[PExpr]) => Prog = ProgConstrs.mkitlif _
  def patprog_constr: (PatPExpr,PatPExpr,Option[PatPExpr]) => PatProg = new PatItlif0(_,_,_) 
}

//--------------------------------------------------------------------------------------
abstract class PreProgMetaVariable extends PreProg with PreMetaVariable {
  /**
   * A metavariable node returns its underlying metavariable as the PatProg unchanged; this family
   * defines no prog_constr.
   */
  def patprog_constr: PatProg
  /**
   * A bare metavariable name carries no keyword or label tokens.
   */
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
}

case class PreParasgmv(parasgmv: Parasgmv, loc: Location) extends PreProgMetaVariable {
  /**
   * Pairs the entry symbol's name with the position where the metavariable was parsed.
   */
  def nameloc = StringAndLocation(parasgmv.entrysym.name, loc)
  def patprog_constr: PatProg = parasgmv
}

case class PreProgmv(progmv: Progmv, loc: Location) extends PreProgMetaVariable {
  def patprog_constr: PatProg = progmv
  def nameloc = StringAndLocation(progmv.entrysym.name, loc)
}

//--------------------------------------------------------------------------------------
case class PreLoop(loopToken : StringAndLocation, prog: PrePExpr, timesToken: StringAndLocation, cxp: PreExpr) extends PreProg {
  /**
   * Both keyword locations come first, then the body's and the count expression's.
   */
  override def locations: List[Location] = List(loopToken.loc,timesToken.loc) ::: prog.locations ::: cxp.locations
  /**
   * Only the body's label tokens are gathered; cxp adds none here.
   */
  def labelTokens = prog.labelTokens
  def progTokens = List(loopToken,timesToken) ::: prog.progTokens
}

//--------------------------------------------------------------------------------------
case class PreParasg3(patassignlist1 : List[PreAssign], parasgmv : PreParasgmv, patassignlist2 : List[PreAssign]) extends PreProg {
  /**
   * The middle parasgmv is not walked: locations and tokens come only from the assignment lists
   * before and after it.
   */
  override def locations: List[Location] = (patassignlist1:::patassignlist2).flatMap(_.locations)
  def labelTokens = (patassignlist1:::patassignlist2).flatMap(_.labelTokens)  
  def progTokens  = (patassignlist1:::patassignlist2).flatMap(_.progTokens)
}

case class PreParasg1(patassignlist1 : List[PreAssign]) extends PreProg {
  override def locations: List[Location] = patassignlist1.flatMap(_.locations) 
  def labelTokens = patassignlist1.flatMap(_.labelTokens)
  def progTokens  = patassignlist1.flatMap(_.progTokens)
}

case class PreCall(proc: PreProc, patapl: PreApl) extends PreProg {
  override def locations: List[Location] = proc.locations ++ patapl.locations 
  /**
   * A call reports no keyword or label tokens; only positions are collected, from the procedure
   * and then the argument list.
   */
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
}

case class PreBcall(proc: PreProc, patapl: PreApl, patcxp: PreExpr) extends PreProg {
  override def locations: List[Location] = proc.locations ++ patapl.locations ++ patcxp.locations 
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
}

case class PreReturnAsg(optXov: Option[PreExpr], body: PrePExpr) extends PreProg {
  /**
   * optXov may be None, and then adds no locations.
   */
  override def locations: List[Location] = optXov.toList.flatMap(_.locations) ++ body.locations 
  /**
   * Tokens come only from the body; optXov adds none.
   */
  def labelTokens = body.labelTokens
  def progTokens  = body.progTokens
}

case class PreAwait(awaitToken: StringAndLocation, patbxp: PreExpr) extends PreProg {
  override def locations: List[Location] = awaitToken.loc :: patbxp.locations
  def labelTokens = patbxp.labelTokens
  def progTokens  = awaitToken :: patbxp.progTokens
}

case class PreExprprog(plLocation: Location, patfma: PreExpr, closeLocation: Location) extends PreProg {
  /**
   * Order is the opening location, the formula's positions, then the closing location appended
   * last.
   */
  override def locations: List[Location] = plLocation :: (patfma.locations :+ closeLocation)
  def labelTokens = patfma.labelTokens
  def progTokens  = patfma.progTokens
}

case class PreThrow(op: PreOpOrOpmv, throwToken: StringAndLocation) extends PreProg {
  override def locations: List[Location] = throwToken.loc :: op.locations
  /**
   * Starts null; nothing in this file assigns it.
   */
  var systyov: PreSysTyOv = null
  def labelTokens: List[PreLabelToken] = Nil
  /**
   * Only the throw keyword; the operator adds locations but no tokens.
   */
  def progTokens: List[StringAndLocation] = List(throwToken)
}

case class PreTryCatch(prog: PrePExpr, ehl: PreEhl, tryToken: StringAndLocation, catchToken: StringAndLocation) extends PreProg {
  /**
   * Locations follow source order: try, body, catch, handler list.
   */
  override def locations: List[Location] = tryToken.loc :: prog.locations ::: catchToken.loc :: ehl.locations
  def labelTokens = prog.labelTokens ::: ehl.labelTokens
  /**
   * Here both keywords come first, then the body's and the handlers' tokens.
   */
  def progTokens = List(tryToken, catchToken) ::: prog.progTokens ::: ehl.progTokens
}
