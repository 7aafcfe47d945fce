/*
 * Decides whether two expressions, programs, assignments or sequents are the same up to a
 * consistent renaming of variables, with associative/commutative operators and equations allowed
 * to match in another order. The walk runs through the traits in parallel over both structures;
 * each variable met calls add_renaming, which extends or checks one shared list of (pattern,
 * target) variable pairs held in EqualmodRen. The entry points install the AC data, reset the
 * Acmatch used-rules record and the renaming, run the walk, and on success read back the renaming
 * and the AC rules used. Wherever several matches are tried, the renaming and Acmatch state are
 * saved first and restored after a failed try, so a failed try leaves no bindings behind.
 */
package kiv.expr

import kiv.prog._
import kiv.proof.Seq
import kiv.util.{Destrfuns, KIVDynamicVariable, ListFct}
import kiv.rewrite.{ACIList, InstallCode, Simpllist}
import kiv.simplifier.Csimprule

import scala.annotation.tailrec

import kiv.util.Primitive._

import EqualmodRen.{eql_mod_ren_pexprs}

/* **********************
 Equality modulo renaming
 ************************ */

object EqualmodRen {
  /**
   * When true, equations are also compared with their two sides swapped in eql_mod_ren_ap; only
   * init_renaming with a Some argument changes it.
   */
  private val swapeqs = new KIVDynamicVariable(true)
  /**
   * Pairs of (pattern xov, matched xov), newest first; lookups compare xovs by reference (eq), not
   * by structure.
   */
  private val renaming : KIVDynamicVariable[List[(Xov, Xov)]] = new KIVDynamicVariable(Nil)

  def swapeqsp = swapeqs.value

  /**
   * Replaces the whole renaming; passing None keeps the swap flag, which is how the restore paths
   * reset only the renaming.
   */
  def init_renaming(ren: List[(Xov,Xov)], optswapeqs : Option[Boolean]) = {
    renaming.value = ren
    if(optswapeqs.nonEmpty) swapeqs.value = optswapeqs.get
  }

  /**
   * Keeps the renaming a one-to-one map. Example with renaming [(a,b)]: add(a,b) is true, add(a,c)
   * is false, add(d,b) is false because b is already a target, and add(d,c) is true and prepends
   * (d,c).
   */
  def add_renaming(x:Xov, rx:Xov): Boolean = {
    //If a xov is in the renaming it is required to match syntactically
    //also if a xov is supposed to be mapped to another xov it is required to match syntactically
    //this might prevent some possible renamings!
    val ren = renaming.value
    val optrxov = ren.find(pa => pa._1 eq x)
    optrxov match{
      case None =>
        if (!ren.exists(x => x._2 eq rx)) { renaming.value = (x, rx) :: ren; return true }
        else false
      case Some((_, rxov)) => rx eq rxov
    }
  }

  /**
   * Scopes bound variables. Pairs whose source is among renamed are set aside, and the bound pairs
   * (renamed zipped with bound, by position) are put in front while code runs. Afterwards the
   * bound pairs are dropped and the set-aside outer pairs come back. Pairs added inside code for
   * other variables are kept.
   */
  def with_renaming(renamed: List[Xov], bound: List[Xov], code: => Boolean ): Boolean = {
    val (globren, restren) : (List[(Xov, Xov)], List[(Xov, Xov)]) =
      renaming.value.partition(pa => contains_eq(renamed, pa._1))
    renaming.value = (renamed zip bound) ::: restren
    val res = code
    // Filtering on renamed removes every inner pair for the bound xovs, including any added inside
    // code, before the outer pairs are restored.
    renaming.value = globren ::: renaming.value.filterNot(pa => contains_eq(renamed, pa._1))
    res
  }

  /**
   * Runs code as one try: if it fails, both the renaming and the Acmatch used rules return to
   * their state before the call; if it succeeds, its changes stay.
   */
  def check_renaming(code : => Boolean) = {
    val saved_renaming = renaming.value
    val (saved_ur,saved_un) = Acmatch.get_acmatch_usedrules()
    val res = code
    if (!res) {
      renaming.value = saved_renaming
      Acmatch.init_acmatch(saved_ur,saved_un)
    }
    res
  }

  /**
   * Splits the renaming into (sources, targets), in newest-first order.
   */
  def get_renaming() = get_ren().unzip
  def get_ren() : List[(Xov,Xov)] = renaming.value

  /**
   * Matches xovs against rxovs as sets, not by position. Each xov that is already renamed must
   * have its image in rxovs. Each other xov takes the first unused rxov with the same type (eq)
   * and is added to the renaming. The pairing is greedy, so it can fail where another pairing
   * would succeed.
   */
  def check_renamedset(xovs: List[Xov], rxovs: List[Xov]): Boolean = {
    if(xovs.length != rxovs.length) return false //rxovs will not be completly used up
    //partition xovs into those xovs which already have been renamed (renxovs) and into those who haven't (restxovs) yet
    val (renxovs, restxovs) = ListFct.PartitionMap((x:Xov)=>renaming.value.find(pa => pa._1 eq x).map(_._2), xovs)
    // Example: xovs [x,y], rxovs [u,v], x already renamed to v; renxovs is [v], so the subset test
    // passes, and y must then pair with u by type.
    if (!subsetp_eq(renxovs, rxovs)) false else {
      //the restxovs remain to be matched against the remaining restrenxovs
      var restrenxovs = detdifference_eq(rxovs, renxovs)
      var restxovsr = restxovs
      while (restxovsr.nonEmpty) {
        val xov = restxovsr.head
        val xovtyp = xov.typ
        //find a xov to map onto with the same type (as the xov)
        val optrxov = restrenxovs.find(x => x.typ eq xovtyp)
        if (optrxov.isEmpty) return false
        // Fails if the chosen rxov is already the target of another xov.
        if (!add_renaming(xov, optrxov.get)) return false
        restxovsr = restxovsr.tail
        // Removes one occurrence so that each target is used at most once.
        restrenxovs = remove_equal_once(optrxov.get, restrenxovs)
      }
      true
    }
  }

  /**
   * Matches two lists as multisets. Each head of progs1 takes the first element of progs2 that
   * matches it, and that element is removed once before the recursion. An empty progs1 succeeds
   * only against an empty progs2, and earlier choices are never revisited.
   */
  @tailrec
  def eql_mod_ren_pexprs(progs1:List[PExpr], progs2:List[PExpr]) : Boolean = {
    //takes the first match only, so a possible match might be missed
    if(progs1.isEmpty) return progs2.isEmpty
    val carprogs1 = progs1.head
    val pos =
      progs2.indexWhere(prog2 => {
    // State is saved before each candidate and restored when it fails, so bindings from a rejected
    // candidate don't constrain the next one.
    val (saved_ur,saved_un) = Acmatch.get_acmatch_usedrules()
    val saved_ren = get_ren()
    val res = carprogs1.eql_mod_ren_pexpr(prog2)
    if(!res) {
        Acmatch.init_acmatch(saved_ur,saved_un)
        EqualmodRen.init_renaming(saved_ren,None)
    }
    res})
    if(pos == -1) false
    else{
      eql_mod_ren_pexprs(progs1.tail,remove_equal_once(progs2(pos),progs2))
    }
  }

  /**
   * The bound lists must agree pairwise in type; the bodies are then compared with each pattern
   * bound variable mapped, by position, to the target bound variable.
   */
  def eql_mod_ren_quant(pvl:List[Xov], pfma:Expr, cvl:List[Xov], cfma:Expr) : Boolean =
    //the patterns bound xovs are assumed to be instantiated
    if(Forall2((x:Xov, y:Xov)=> x.typ eq y.typ, pvl, cvl))
      EqualmodRen.with_renaming(pvl, cvl, pfma eql_mod_ren cfma) else false

  /**
   * AC matching of flattened operand lists: each obj removes the first term it matches, with state
   * restored after each failed term. The caller has already checked equal lengths, so an empty
   * objs means terms is used up; both rules are then recorded as used.
   */
  @tailrec
  def eql_mod_ren_acap(objs:List[Expr], terms:List[Expr], assoc: Csimprule, comm: Csimprule) : Boolean ={
    if(objs.isEmpty) {
      Acmatch.adjoinusedrule(assoc)
      Acmatch.adjoinusedrule(comm)
      true
    }
    else
    Destrfuns.delete_if_once((subter: Expr) =>{
      val (saved_ur,saved_un) = Acmatch.get_acmatch_usedrules()
      val saved_ren = get_ren()
      val res = objs.head.eql_mod_ren(subter)
      if(!res) {
        Acmatch.init_acmatch(saved_ur,saved_un)
        EqualmodRen.init_renaming(saved_ren,None)
      }
      res},terms) match {
      case None => false
      case Some(restterms) =>
        eql_mod_ren_acap(objs.tail,restterms,assoc,comm)
    }
  }

  /**
   * Two-operand match that tries the given order first, then restores state and tries the crossed
   * order. The commutativity rule is recorded only when the crossed order succeeds; commp is None
   * when this is used for swapped equations, and then no rule is recorded.
   */
  def eql_mod_ren_cap(o1:Expr,o2:Expr,t1:Expr,t2:Expr,commp:Option[Csimprule]) : Boolean = {
    val (saved_ur,saved_un) = Acmatch.get_acmatch_usedrules()
    val saved_ren = get_ren()
    if((o1 eql_mod_ren t1) && (o2 eql_mod_ren t2)) true
    else{
      Acmatch.init_acmatch(saved_ur,saved_un)
      EqualmodRen.init_renaming(saved_ren,None)
      if((o1 eql_mod_ren t2) && (o2 eql_mod_ren t1)){
        if(commp.isDefined) Acmatch.adjoinusedrule(commp.get)
        true
      }
      else{false}
    }
  }
}

/**
 * Entry points for programs and program expressions, plus dispatch into the expression and program
 * comparisons.
 */
trait EqualmodRenPExpr { self : PExpr =>

  /**
   * Starts a match with the given AC list, an empty used-rules record, the initial renaming ren
   * and equation swapping on. On success it returns (sources, targets) of the final renaming and
   * the AC rules used; on failure the state is left as is and reset by the next entry call.
   */
  def equal_mod_renaming(cobj:PExpr, acilist : ACIList, ren : List[(Xov,Xov)] = Nil) : Option[((List[Xov], List[Xov]),List[Csimprule])] = {
    InstallCode.maybe_install_ac(acilist)
    Acmatch.init_acmatch(Nil,0)
    EqualmodRen.init_renaming(ren,Some(true))
    val res = this eql_mod_ren_pexpr cobj
    if(res) Some(EqualmodRen.get_renaming(),Acmatch.get_acmatch_usedrules()._1) else None
  }

  /**
   * Both sides must be of the same kind; applications compare the function and the arguments by
   * position.
   */
  def eql_mod_ren_pexpr(cobj: PExpr): Boolean = this match {
    case f:PAp => cobj.papp && Forall2((x: PExpr, y: PExpr) => x eql_mod_ren_pexpr y, f.pfct :: f.ptermlist, cobj.pfct :: cobj.ptermlist)
    case e:Expr => cobj.exprp && e.eql_mod_ren(cobj.asInstanceOf[Expr])
    case p:Prog => cobj.progp && p.eql_mod_ren(cobj.asInstanceOf[Prog])
  }

  //Test only version, does not return renaming, acrules
  def equal_mod_renaming_test(obj2:PExpr) : Boolean = {
    // Same setup as equal_mod_renaming, with the null ACI list and no initial renaming; only the
    // Boolean is returned.
    InstallCode.maybe_install_ac(Simpllist.null_acilist())
    Acmatch.init_acmatch(Nil,0)
    EqualmodRen.init_renaming(Nil,Some(true))
    this eql_mod_ren_pexpr obj2
  }
}

/**
 * Comparison of expressions up to renaming, including AC handling of applications.
 */
trait EqualmodRenExpr {self : Expr =>
  /**
   * The function symbols must match first. With doacp and an associative fc, nested applications
   * of fc in both arguments are flattened into operand lists, e.g. (a+b)+c gives [a,b,c]. These
   * lists are then compared as multisets if fc is commutative, and by position otherwise.
   */
  def eql_mod_ren_ap(term : Expr, doacp : Boolean) : Boolean =
    if (term.app && (self.fct eql_mod_ren term.fct)) {
      val fc = self.fct
      val objli = self.termlist
      val termli = term.termlist
      val assocp = if (doacp) fc.is_assocp() else None
      val commp = if (doacp) fc.is_commp() else None

      if (assocp.isDefined) {
        val fcop = fc.asInstanceOf[InstOp]
        val objs = objli.head.asInstanceOf[EqualmodACExpr].flatten_fct(fcop, objli(1).asInstanceOf[EqualmodACExpr].flatten_fct(fcop, Nil))
        val terms = termli.head.asInstanceOf[EqualmodACExpr].flatten_fct(fcop, termli(1).asInstanceOf[EqualmodACExpr].flatten_fct(fcop, Nil))
        // Differently sized operand lists can never match.
        if (objs.length != terms.length) false else {
          if (commp.isDefined) {
            // With exactly two operands, the cheaper two-way test is used instead of the general
            // multiset search.
            if (objs.length == 2) EqualmodRen.eql_mod_ren_cap(objs(0), objs(1), terms(0), terms(1), commp)
            else EqualmodRen.eql_mod_ren_acap(objs, terms, assocp.get, commp.get)
          } else if (Forall2((x: Expr, y: Expr) => x eql_mod_ren y, objs, terms)) {
            // The associativity rule counts as used only with more than two operands, since two
            // operands involve no regrouping.
            if (objs.length > 2) Acmatch.adjoinusedrule(assocp.get)
            true
          }
          else false
        }
      } else if (commp.isDefined||(fc.eqopp && EqualmodRen.swapeqsp))
        // Non-associative commutative operators, and equations while swapping is on, may match
        // either way round.
        EqualmodRen.eql_mod_ren_cap(objli(0), objli(1), termli(0), termli(1), commp)
      else
        Forall2((x: Expr, y: Expr) => x eql_mod_ren y, objli, termli)
    }
  else false

  /**
   * Dispatches on the form of this; cobj must have the same form. Constants (InstOp) must be
   * equal, while variables only extend or check the renaming.
   */
  def eql_mod_ren(cobj:Expr) : Boolean = this match {
    case c:InstOp => c == cobj
    case o:Xov => cobj.xovp && EqualmodRen.add_renaming(o,cobj.asInstanceOf[Xov])
    case _:Ap => eql_mod_ren_ap(cobj, true)
    // Quantifiers and lambdas bind their variable lists only for the comparison of their bodies.
    case a:All => cobj.allp && EqualmodRen.eql_mod_ren_quant(a.vl, a.fma, cobj.vl, cobj.fma)
    case e:Ex => cobj.exp && EqualmodRen.eql_mod_ren_quant(e.vl, e.fma, cobj.vl, cobj.fma)
    case c:Lambda => cobj.lambdap && EqualmodRen.eql_mod_ren_quant(c.vl, c.lambdaexpr, cobj.vl, cobj.lambdaexpr)
    case c:Boxe => val Boxe(prog, fma, exceptions) = c; cobj.boxp && (prog eql_mod_ren_pexpr cobj.prog) && (fma eql_mod_ren cobj.fma) &&
      Forall2((x:ExceptionSpecification,y:ExceptionSpecification)=>x eql_mod_ren y,exceptions,cobj.exceptions)
    case c:Diae => val Diae(prog, fma, exceptions) = c; cobj.diap && (prog eql_mod_ren_pexpr cobj.prog) && (fma eql_mod_ren cobj.fma) &&
      Forall2((x:ExceptionSpecification,y:ExceptionSpecification)=>x eql_mod_ren y,exceptions,cobj.exceptions)
    case c:Sdiae =>val Sdiae(prog, fma, exceptions) = c; cobj.sdiap && (prog eql_mod_ren_pexpr cobj.prog) && (fma eql_mod_ren cobj.fma) &&
      Forall2((x:ExceptionSpecification,y:ExceptionSpecification)=>x eql_mod_ren y,exceptions,cobj.exceptions)
    // The variable list vl is matched as a set through check_renamedset, not bound, so its mapping
    // stays visible after this node.
    case c:Rgbox0 => val Rgbox0(vl, rely, guar, inv, prog, fma, exceptions) = c; cobj.rgboxp && (rely eql_mod_ren cobj.rely) && (guar eql_mod_ren cobj.guar) && (inv eql_mod_ren cobj.inv) && (prog eql_mod_ren_pexpr cobj.prog) && (fma eql_mod_ren cobj.fma) &&
      EqualmodRen.check_renamedset(vl,cobj.vl) &&
      Forall2((x:ExceptionSpecification,y:ExceptionSpecification)=>x eql_mod_ren y,exceptions,cobj.exceptions)
    case c:Rgdia0 => val Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions) = c; cobj.rgdiap && (rely eql_mod_ren cobj.rely) && (guar eql_mod_ren cobj.guar) && (inv eql_mod_ren cobj.inv) && (run eql_mod_ren cobj.run) && (prog eql_mod_ren_pexpr cobj.prog) && (fma eql_mod_ren cobj.fma) &&
      EqualmodRen.check_renamedset(vl,cobj.vl) &&
      Forall2((x:ExceptionSpecification,y:ExceptionSpecification)=>x eql_mod_ren y,exceptions,cobj.exceptions)
    // These carry no variables, so plain equality decides.
    case Laststep | LastExc(_) => this == cobj
    case c:Prime => val Prime(v) = c; cobj.primep && (v eql_mod_ren cobj.vari)
    case c:Dprime => val Dprime(v) = c; cobj.dprimep && (v eql_mod_ren cobj.vari)
    case a:Alw => val Alw(fma) = a; cobj.alwp && (fma eql_mod_ren cobj.fma)
    case s:Star => val Star(fma) = s; cobj.starp && (fma eql_mod_ren cobj.fma)
    case e:Ev => val Ev(fma) = e; cobj.evp && (fma eql_mod_ren cobj.fma)
    case u:Until => val Until(fma1, fma2) = u; cobj.untilp && (fma1 eql_mod_ren cobj.fma1) && (fma2 eql_mod_ren cobj.fma2)
    case u:Unless => val Unless(fma1, fma2) = u; cobj.unlessp && (fma1 eql_mod_ren cobj.fma1) && (fma2 eql_mod_ren cobj.fma2)
    case s:Sustains => val Sustains(fma1, fma2) = s; cobj.sustainsp && (fma1 eql_mod_ren cobj.fma1) && (fma2 eql_mod_ren cobj.fma2)
    case s:Snx => val Snx(fma) = s; cobj.snxp && (fma eql_mod_ren cobj.fma)
    case w:Wnx => val Wnx(fma) = w; cobj.wnxp && (fma eql_mod_ren cobj.fma)
    case t:Tlprefix => val Tlprefix(fma1, fma2) = t; cobj.tlprefixp && (fma1 eql_mod_ren cobj.fma1) && (fma2 eql_mod_ren cobj.fma2)
    case p:Pall => val Pall(fma) = p; cobj.pallp && (fma eql_mod_ren cobj.fma)
    case p:Pex => val Pex(fma) = p; cobj.pexp && (fma eql_mod_ren cobj.fma)
    case e:Numexpr => val Numexpr(numexpr) = e; cobj.numexprp && (numexpr eql_mod_ren cobj.numexpr)
    case Blocked => cobj.blockedp
    // vl is matched as a set, like in the rely-guarantee cases above, after the program.
    case c:Varprogexpr => val Varprogexpr(vl, prog) = c; cobj.varprogexprp && (prog eql_mod_ren_pexpr cobj.prog) &&
      //these are not bound vars, but last state vars of the inner formula
      EqualmodRen.check_renamedset(vl,cobj.vl)
    // The variable under the old marker goes through add_renaming, so it must map to the same
    // target as its plain occurrences.
    case c:OldXov => val OldXov(v) = c; cobj.oldxovp && EqualmodRen.add_renaming(v,cobj.vari)
  }

  //Test only version
  def equal_mod_renaming_test(obj2:Expr) : Boolean = {
    // Test entry with the null ACI list, an empty renaming and equation swapping on.
    InstallCode.maybe_install_ac(Simpllist.null_acilist())
    Acmatch.init_acmatch(Nil,0)
    EqualmodRen.init_renaming(Nil,Some(true))
    this eql_mod_ren obj2
  }


}

/**
 * Comparison of programs up to renaming; binding constructs scope their variables through
 * with_renaming.
 */
trait EqualmodRenProg{ self : Prog =>
  def eql_mod_ren(cobj:Prog) : Boolean = self match {
    case c:Parasg1 => val Parasg1(assignlist1) = c; cobj.parasgp && Forall2((x:Assign, y:Assign)=>x eql_mod_ren y, assignlist1, cobj.assignlist1)
    case c:Comp =>
      if(!cobj.compp) false
      else {
        // Both compositions are flattened into lists, so differently nested sequences of the same
        // steps compare by position.
        val split1 = self.asInstanceOf[EqualmodACPExpr].comp_to_list
        val split2 = cobj.comp_to_list
        if(Forall2((x:PExpr, y:PExpr)=> x eql_mod_ren_pexpr y, split1, split2)) true
        else false
      }
    // The optional else branches must be both absent or both present and matching.
    case c:If0 => val If0(bxp, prog1, optprog2) = c; cobj.ifp && (bxp eql_mod_ren_pexpr cobj.bxp) && (prog1 eql_mod_ren_pexpr cobj.prog1) &&
      (if(optprog2.isEmpty) cobj.optprog2.isEmpty else cobj.optprog2.nonEmpty && optprog2.get.eql_mod_ren_pexpr(cobj.optprog2.get))
    case c:Itlif0 => val Itlif0(bxp, prog1, optprog2) = c; cobj.itlifp && (bxp eql_mod_ren_pexpr cobj.bxp) && (prog1 eql_mod_ren_pexpr cobj.prog1) &&
      (if(optprog2.isEmpty) cobj.optprog2.isEmpty else cobj.optprog2.nonEmpty && optprog2.get.eql_mod_ren_pexpr(cobj.optprog2.get))
    // Handlers are compared by position: both or neither must be operation handlers, those
    // operations must be equal, and the handler programs must match.
    case t:TryCatch => val TryCatch(prg,handlers) = t; cobj.trycatchp && (prg eql_mod_ren_pexpr cobj.prog) &&
                       Forall2( (handler:ExceptionHandler, handler2:ExceptionHandler) =>
                                  (handler.ophandlerp == handler2.ophandlerp) &&
                                  ((!handler.ophandlerp) || handler.op == handler2.op) &&
                                  (handler.prog eql_mod_ren_pexpr handler2.prog), handlers, cobj.handlers)
    // The case patterns must be equal as they stand; only the case programs are compared up to
    // renaming.
    case t:MatchProg => val MatchProg(matchVar,matchCases) = t; cobj.matchprogp && (matchVar eql_mod_ren cobj.matchVar) &&
                        Forall2( (matchCase:MatchCase, matchCase2:MatchCase) =>
                                   (matchCase.matchPat == matchCase2.matchPat) &&
                                   (matchCase.prog eql_mod_ren_pexpr matchCase2.prog), matchCases, cobj.matchCases)
    case _:Throw0 => this == cobj
    case w:While => val While(bxp, prog) = w; cobj.whilep && (bxp eql_mod_ren_pexpr cobj.bxp) && (prog eql_mod_ren_pexpr cobj.prog)
    case w:Itlwhile => val Itlwhile(bxp, prog) = w; cobj.itlwhilep && (bxp eql_mod_ren_pexpr cobj.bxp) && (prog eql_mod_ren_pexpr cobj.prog)
    case l:Loop => val Loop(prog, cxp) = l; cobj.loopp && (prog eql_mod_ren_pexpr cobj.prog) && (cxp eql_mod_ren cobj.cxp)
    // The procedures must be the same object; the actual parameters are compared by
    // EqualmodRenApl.
    case c:Call   => val Call(proc, apl)      = c; cobj.callp  && (proc eq cobj.proc) && (apl eql_mod_ren cobj.apl)
    case c:Bcall  => val Bcall(proc, apl, cxp) = c; cobj.bcallp && (proc eq cobj.proc) && (apl eql_mod_ren cobj.apl) && (cxp eql_mod_ren cobj.cxp)
    // Declarations must agree pairwise in variable type and kind. Initial terms are compared
    // before the body, outside the scope of the declared variables; declarations with rvardeclp
    // compare no term. The body is then compared with the declared variables bound to each other.
    case l:Let => val Let(vdl, prog) = l;
      if( !cobj.letp ) false
      else {
        val cvdl = cobj.vdl
        if (Forall2((vd:Vdecl, cvd:Vdecl) => (vd.vari.typ eq cvd.vari.typ)  && vd.rvardeclp == cvd.rvardeclp &&
    	            (vd.rvardeclp || (vd.term eql_mod_ren_pexpr cvd.term)), vdl, cvdl) &&
            EqualmodRen.with_renaming(vdl map (_.vari),cvdl map (_.vari),prog eql_mod_ren_pexpr cobj.prog)) true
	else false
      }
    case l:Itllet => val Itllet(vdl, prog) = l;
      if( !cobj.itlletp ) false
      else {
        val cvdl = cobj.vdl
        if (Forall2((vd:Vdecl, cvd:Vdecl) => (vd.vari.typ eq cvd.vari.typ)  && vd.rvardeclp == cvd.rvardeclp &&
    	            (vd.rvardeclp || (vd.term eql_mod_ren_pexpr cvd.term)), vdl, cvdl) &&
            EqualmodRen.with_renaming(vdl map (_.vari),cvdl map (_.vari),prog eql_mod_ren_pexpr cobj.prog)) true
	else false
      }
    case Skip        => this == cobj
    case Abort       => this == cobj
    // prog2 is compared outside the binding of the chosen variables, while the test and prog1 are
    // compared inside it.
    case c:Choose    => val Choose (choosevl, bxp, prog1,prog2) = c
      if( !cobj.choosep ) false
      else {
        val cchoosevl = cobj.choosevl
        if (Forall2((x:Xov,y:Xov) => x.typ eq y.typ,choosevl,cchoosevl) &&
	    (prog2 eql_mod_ren_pexpr cobj.prog2) &&
            EqualmodRen.with_renaming(choosevl,cchoosevl,(bxp eql_mod_ren cobj.simplebxp) &&
                                                         (prog1 eql_mod_ren_pexpr cobj.prog))) true
	else false
      }
    case c:Itlchoose    => val Itlchoose (choosevl, bxp, prog1,prog2) = c
      if( !cobj.itlchoosep ) false
      else {
        val cchoosevl = cobj.choosevl
        if (Forall2((x:Xov,y:Xov) => x.typ eq y.typ,choosevl,cchoosevl) &&
	    (prog2 eql_mod_ren_pexpr cobj.prog2) &&
            EqualmodRen.with_renaming(choosevl,cchoosevl,(bxp eql_mod_ren cobj.simplebxp) &&
                                                         (prog1 eql_mod_ren_pexpr cobj.prog))) true
	else false
      }
    // The bound lists must hold the same xovs (eq); they are not renamed.
    case f:Forall    => val Forall(forallvl, bxp, prog, orgf) = f; cobj.forallp(orgf) &&
                        list_equals_eq(forallvl,cobj.forallvl) && (bxp eql_mod_ren_pexpr cobj.bxp) && (prog eql_mod_ren_pexpr cobj.prog)
    case Pblocked    => self == cobj
    case p:Pstar     => val Pstar (prog) = p; cobj.pstarp && (prog eql_mod_ren_pexpr cobj.prog)
    case w:When      => val When (prog) = w; cobj.whenp && (prog eql_mod_ren_pexpr cobj.prog)
    // Fairness and precedence must match. With precedence PrecSame the two branches may also match
    // crosswise, labels and programs together.
    case p:IntPar    => val IntPar (lbl1, prog1,lbl2,prog2,fair,precedence) = p;
      cobj.intparp(fair,precedence) && lbl1.eql_mod_ren(cobj.lbl1) && lbl2.eql_mod_ren(cobj.lbl2) && (prog1 eql_mod_ren_pexpr cobj.prog1) && (prog2 eql_mod_ren_pexpr cobj.prog2) ||
      cobj.intparp(fair,precedence) && precedence==PrecSame && lbl1.eql_mod_ren(cobj.lbl2) && lbl2.eql_mod_ren(cobj.lbl1) && (prog1 eql_mod_ren_pexpr cobj.prog2) && (prog2 eql_mod_ren_pexpr cobj.prog1)
    case p:Rpar      => val Rpar (prog1, prog2) = p; cobj.rparp && (prog1 eql_mod_ren_pexpr cobj.prog1) && (prog2 eql_mod_ren_pexpr cobj.prog2)
    // The parallel branches are flattened and matched as multisets; the length check comes first,
    // since eql_mod_ren_pexprs alone would already fail on it.
    case s:Spar      =>
      if( !cobj.sparp ) false
      else {
        val split1 = self.asInstanceOf[EqualmodACPExpr].spar_to_list
        val split2 = cobj.spar_to_list
	if( split1.length != split2.length || !eql_mod_ren_pexprs(split1,split2) ) false
        else true
      }
    case a:Apar      =>
      if( !cobj.aparp ) false
      else {
        val split1 = self.asInstanceOf[EqualmodACPExpr].apar_to_list
        val split2 = cobj.apar_to_list
	if( split1.length != split2.length || !eql_mod_ren_pexprs(split1,split2) ) false
        else true
      }
    case a:Await     => val Await (bxp) = a;
                        cobj.awaitp && (bxp eql_mod_ren cobj.simplebxp)
    case po:Por      =>
      if( !cobj.porp ) false
      else {
        val split1 = self.asInstanceOf[EqualmodACPExpr].por_to_list
        val split2 = cobj.por_to_list
	if( split1.length != split2.length || !eql_mod_ren_pexprs(split1,split2) )  false
        else true
      }
    case ip:Itlpor   =>
      if( !cobj.itlporp ) false
      else {
        val split1 = self.asInstanceOf[EqualmodACPExpr].itlpor_to_list
        val split2 = cobj.itlpor_to_list
	if( split1.length != split2.length || !eql_mod_ren_pexprs(split1,split2) )  false
        else true
      }
    // The mover types must be equal before the test and body are compared.
    case a:Atomic    => val Atomic (movertype, bxp, prog) = a;
      if( !cobj.atomicp ) false
      else {
        if (cobj.movertype != movertype || !(bxp eql_mod_ren cobj.simplebxp) ||
	    !(prog eql_mod_ren_pexpr  cobj.prog) ) false else true
      }
    case e:Exprprog  =>
      val Exprprog(fma) = e;
      cobj.exprprogp && (fma eql_mod_ren cobj.fma)
    case p:Precall   => self == cobj
    // Both return expressions must be absent, or both present and matching.
    case p:ReturnProg => val ReturnProg(_, retexpr) = p; cobj.returnp &&
    ((retexpr,cobj.returnexpr) match {case (Some(e1),Some(e2)) => e1 eql_mod_ren_pexpr e2
                                      case (None,None) => true
                                      case _ => false})

    // Only the optional programs are compared; the other fields are not looked at.
    case a:Annotated => val Annotated (_, _, _, optprog) = a; cobj.annotatedp &&
                        (optprog.isEmpty == cobj.asInstanceOf[Annotated].optProg.isEmpty) &&
                        (optprog.isEmpty || (optprog.get eql_mod_ren_pexpr cobj.asInstanceOf[Annotated].optProg.get))
    case a:Labeled3 => val Labeled3 (_, _, _, _, optprog) = a; cobj.labeledp &&
                       (optprog.isEmpty == cobj.asInstanceOf[Labeled3].optProg.isEmpty) &&
                       (optprog.isEmpty || (optprog.get.asInstanceOf[EqualmodACPExpr] eql_mod_ac cobj.asInstanceOf[Labeled3].optProg.get))
    // Both sides must have a result variable or neither; when present, the variables go through
    // add_renaming before the bodies are compared.
    case a:ReturnAsg => val ReturnAsg(optXov, body) = a
                        if (a.optXov.nonEmpty) (
                          if (cobj.optXov.nonEmpty)  cobj.returnasgp && EqualmodRen.add_renaming(a.optXov.get, cobj.optXov.get) && (body eql_mod_ren_pexpr cobj.body)
                          else false
                          )
                        else
                          if (cobj.optXov.nonEmpty) false
                          else cobj.returnasgp && (body eql_mod_ren_pexpr cobj.body)
  }
}

/**
 * An operation spec matches only another with the same operation (eq) and a matching formula; a
 * default spec matches only a default spec.
 */
trait EqualmodRenExceptionSpecification{self : ExceptionSpecification =>
  def eql_mod_ren(cobj: ExceptionSpecification) : Boolean = self match{
    case spec:OpExceptionSpecification => cobj.opexceptionp && {
      val ope = cobj.asInstanceOf[OpExceptionSpecification]
      (spec.op eq ope.op) && (spec.fma eql_mod_ren ope.fma)
    }
    case spec:DefaultExceptionSpecification => !cobj.opexceptionp && (spec.fma eql_mod_ren  cobj.fma)
  }
}

/**
 * Assigned variables are renamed, not bound, so they must map like their other occurrences; a
 * random assignment compares only its variable.
 */
trait EqualmodRenAssign{self : Assign =>
  def eql_mod_ren(cobj: Assign): Boolean = self match{
    case a:Asg => cobj.asgp && EqualmodRen.add_renaming(vari, cobj.vari) && (a.term eql_mod_ren_pexpr cobj.term)
    case a:Rasg => cobj.rasgp && EqualmodRen.add_renaming(vari, cobj.vari)
    case a:Casg => cobj.casgp && EqualmodRen.add_renaming(vari, cobj.vari) && (a.chooseterm eql_mod_ren cobj.chooseterm)
  }
}

/**
 * Value, variable and output parameters are compared by position within each group.
 */
trait EqualmodRenApl{self : Apl =>
  def eql_mod_ren(cobj: Apl) : Boolean =
    Forall2((ter1 : PExpr, ter2 : PExpr)=>(ter1 eql_mod_ren_pexpr ter2), avalueparams, cobj.avalueparams)&&
    Forall2((ter1 : Expr, ter2 : Expr)=>(ter1 eql_mod_ren ter2),avarparams,cobj.avarparams)&&
    Forall2((ter1 : Expr, ter2 : Expr)=>(ter1 eql_mod_ren ter2),aoutparams,cobj.aoutparams)
}

/**
 * Antecedents and succedents are compared formula by formula, in order.
 */
trait EqualmodRenSeq{self : Seq =>
  def eql_mod_ren(cobj:Seq) : Boolean =
    Forall2_h((phi:Expr,psi:Expr) => phi eql_mod_ren psi, self.ant, cobj.ant) &&
      Forall2_h((phi:Expr,psi:Expr) => phi eql_mod_ren psi, self.suc, cobj.suc)

  /**
   * Swapping is off here, so equations must match in the same orientation. Sequent sizes are
   * checked before any state is set up.
   */
  def equal_mod_renaming_no_swap_test(cobj:Seq) : Boolean =
    if(self.ant.length != cobj.ant.length || self.suc.length != cobj.suc.length) false
    else{
      InstallCode.maybe_install_ac(Simpllist.null_acilist())
      Acmatch.init_acmatch(Nil,0)
      EqualmodRen.init_renaming(Nil,Some(false))
      this eql_mod_ren cobj
    }

  /**
   * Like the program entry point, but always starting from an empty renaming; mismatched sequent
   * sizes give None at once.
   */
  def equal_mod_renaming(cobj:Seq, acilist : ACIList) : Option[((List[Xov], List[Xov]),List[Csimprule])] =
    if(self.ant.length != cobj.ant.length || self.suc.length != cobj.suc.length) None
    else{
      InstallCode.maybe_install_ac(acilist)
      Acmatch.init_acmatch(Nil,0)
      EqualmodRen.init_renaming(Nil,Some(true))
      val res = this eql_mod_ren cobj
      if(res) Some(EqualmodRen.get_renaming(),Acmatch.get_acmatch_usedrules()._1) else None
    }

  /**
   * Boolean-only variant with the null ACI list and equation swapping on.
   */
  def equal_mod_renaming_test(cobj:Seq) : Boolean =
    if(self.ant.length != cobj.ant.length || self.suc.length != cobj.suc.length) false
    else{
      InstallCode.maybe_install_ac(Simpllist.null_acilist())
      Acmatch.init_acmatch(Nil,0)
      EqualmodRen.init_renaming(Nil,Some(true))
      this eql_mod_ren cobj
    }
}
