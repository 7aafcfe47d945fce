/*
 * Builds and extends an Mterm index of simplifier rules. minsert starts with empty term and
 * type-variable replacement pairs and hands the rule's terms to mins. mins dispatches each term to
 * the operator, variable or application part and keeps the terms still to be inserted on
 * termstack. An application pushes its arguments in front of termstack and continues with its
 * function symbol in function position, whose type instances go into an Mtypecont. When termstack
 * runs out, the renamed simplifier joins a Simplcont or Bothcont list through adjoin_anysimpequal,
 * which keeps lists ordered by << and drops rules equal to ones already there. With destr set,
 * existing nodes are changed in place; otherwise changed nodes are rebuilt.
 */
package kiv.rewrite

import kiv.expr._
import kiv.prog.{Apl, Assign, Prog, Vdecl}
import kiv.proof.Seq
import kiv.signature.DefNewSig
import kiv.signature.DefNewSig._
import kiv.simplifier._
import kiv.util.{Basicfuns, KivType, Primitive, Typeerror, Usererror, GlobalOptions}
import Primitive._

import scala.collection.immutable.LongMap

// insertion of simplifier rules into an Mterm
object MtermBasic {

  // is phi0 (possibly the premise of an implication) an equivalence with a conjunction on the right
  def conrule(phi0:Expr) = {
    // For an implication only its premise fma1 is inspected, so (p <-> q ∧ r) -> s yields true;
    // anything that is not an equivalence yields false.
    val phi = if (phi0.impp) phi0.fma1 else phi0
    if (phi.equivp) phi.fma2.conp
    else false
  }
  
  // is phi0 (possibly the premise of an implication) an equivalence with a disjunction on the right
  def disrule(phi0:Expr) = {
    // Same test as conrule, but the right side fma2 must be a disjunction instead of a
    // conjunction.
    val phi = if (phi0.impp) phi0.fma1 else phi0
    if (phi.equivp) phi.fma2.disp
    else false
  
  }

  // do two rules with the given features overlap
  def overlaps (feature1 : String,  seq1 : Seq, feature2 : String, seq2 : Seq) : Boolean = {
    // Identical features always overlap, whatever the sequents.
    if (feature1 == feature2) true
    else {
      // The pairs are symmetric: s overlaps as and ss, and ls overlaps las and lss. A ws rule
      // overlaps ss only if its first succedent passes conrule, and overlaps as only if it passes
      // disrule; for example (ws, ss) with succedent a <-> b ∧ c gives true.
      if (feature1 == "s" && feature2 == "as") true
      else if (feature1 == "s" && feature2 == "ss") true
      else if (feature2 == "s" && feature1 == "as") true
      else if (feature2 == "s" && feature1 == "ss") true
      else if (feature1 == "ls" && feature2 == "las") true
      else if (feature1 == "ls" && feature2 == "lss") true
      else if (feature2 == "ls" && feature1 == "las") true
      else if (feature2 == "ls" && feature1 == "lss") true
      
      else if (feature1 == "ws" && feature2 == "ss" && conrule(seq1.suc(0))) true
      else if (feature1 == "lws" && feature2 == "lss" && conrule(seq1.suc(0))) true
      else if (feature2 == "ws" && feature1 == "ss" && conrule(seq2.suc(0))) true
      else if (feature2 == "lws" && feature1 == "lss" && conrule(seq2.suc(0))) true
        
      else if (feature1 == "ws" && feature2 == "as" && disrule(seq1.suc(0))) true
      else if (feature1 == "lws" && feature2 == "las" && disrule(seq1.suc(0))) true
      else if (feature2 == "ws" && feature1 == "as" && disrule(seq2.suc(0))) true
      else if (feature2 == "lws" && feature1 == "las" && disrule(seq2.suc(0))) true
      else false
      
    }
  
  }

  // adds anysimp to sili unless an equal simplifier is already there (then reports unnecessary rules)
  def adjoin_anysimpequal(anysimp : Anysimpl, sili : List[Anysimpl]) : List[Anysimpl] = {
    // Equality here is anysimp_equal, i.e. after each rule's own renaming, not structural equality
    // of the objects.
    val opteqrule = sili find( other => anysimp anysimp_equal other)
    // When an equal simplifier exists, the new one is never added: sili is returned unchanged and
    // at most a message is printed.
    if (!opteqrule.isEmpty)
    {val eqsimpru = opteqrule.get.csimprule
      val anysimpru = anysimp.csimprule
      // Nothing is printed when both come from the same rule. A message appears only when both
      // rules carry features, the features overlap and the run is not under Jenkins.
      if (!(eqsimpru==anysimpru)) {
        if (eqsimpru.csimpseqwithfeaturep && anysimpru.csimpseqwithfeaturep &&
          overlaps(eqsimpru.thefeature, eqsimpru.thecsimpseq, anysimpru.thefeature, anysimpru.thecsimpseq) &&
          !GlobalOptions.runningUnderJenkins)
        {if ((eqsimpru.csimpseqp || eqsimpru.csimpseqwithfeaturep) &&
          eqsimpru.thecsimpseq.equal_mod_renaming_test(anysimpru.thecsimpseq))
          // Sequents equal up to renaming are reported on standard output; every other overlapping
          // case goes to standard error as a stronger rule.
          System.out.println("Rule "+anysimpru.thecsimpseq+"("+anysimpru.thefeature+") is unnecessary because of renamed rule"+eqsimpru.thecsimpseq+"("+eqsimpru.thefeature+")")
        else
          System.err.println("Rule "+anysimpru.thecsimpseq+"("+anysimpru.thefeature+") is unnecessary because of stronger rule"+eqsimpru.thecsimpseq+"("+eqsimpru.thefeature+")")

            ()}
      }
      sili}
    else if (sili == Nil) List(anysimp)
    else insert_anysimp(anysimp,sili)
  }

  // inserts anysimp into sili, ordered by the sequents of the rules
  def insert_anysimp(anysimp : Anysimpl, sili : List[Anysimpl]) : List[Anysimpl] =
    // Keeps sili ascending under <<. It walks past heads whose sequent is strictly smaller than
    // the new one (<< of new versus head is Some(false)) and inserts before the first head that is
    // larger or equal, so equal sequents go in front. For example, with heads ordered A < B and a
    // new C where B < C, C lands at the end.
    if (sili == Nil) List(anysimp)
    else if (( << (anysimp.csimprule.thecsimpseq , sili.head.csimprule.thecsimpseq )) == Some(false))
      sili.head :: insert_anysimp(anysimp, sili.tail)
    else anysimp::sili



  
  


  /**
   * Compares lexicographically: the first differing pair decides. If it1 ends first with no
   * difference the result is Some(true), if it2 ends first it is Some(false), and equal length
   * with all pairs equal gives None; e.g. List(1,2) against List(1,2,3) gives Some(true).
   */
  private def itless(it1: Iterator[Any], it2: Iterator[Any]): Option[Boolean] = {
    while (it1.hasNext) {
      if (!it2.hasNext) return Some(false)
      val (val1, val2) = (it1.next, it2.next)
      val cmp1 = <<(val1, val2)
      if (cmp1.isDefined) return cmp1
    }
    if (it2.hasNext) Some(true)
    else None
  }

  /**
   * The same reference means equal. Values of different classes are ordered by class name, and
   * values of one class by their fields in declaration order; both must be Products, or the cast
   * throws.
   */
  private def <<<(x: KivType, y: KivType) = {
    if (x.asInstanceOf[AnyRef] eq y.asInstanceOf[AnyRef]) None
    else {
      val xcl = x.getClass.getName
      val ycl = y.getClass.getName
      if (xcl != ycl) Some(xcl < ycl)
      else itless(x.asInstanceOf[Product].productIterator, y.asInstanceOf[Product].productIterator)
    }
  }

  // ordering of values: None if equal, else Some(x is smaller)
  def <<(x:Any,y:Any):Option[Boolean] = (x, y) match {
    // Booleans order false before true: Some(y) is Some(true) exactly when x is false and y is
    // true.
    case (x: Boolean, y: Boolean) => if (x == y) None else Some(y)
    case (x: Int, y: Int) => if (x == y) None else Some(x < y)
    case (x: Long, y: Long) => if (x == y) None else Some(x < y)
    case (x: BigInt, y: BigInt) => if (x == y) None else Some(x < y)
    case (x: String, y: String) => if (x == y) None else Some(x < y)
    case (x: Char, y: Char) => if (x == y) None else Some(x < y)
    // Symbols are equal only when they are the same object; otherwise they are ordered by name.
    case (x: Symbol, y: Symbol) => if (x.asInstanceOf[AnyRef] eq y.asInstanceOf[AnyRef]) None else Some(x.name < y.name)
    case (x: Expr, y: Expr) => <<<(x, y)
    case (x: NumOp, y: NumOp) => <<<(x, y)
    case (x: Seq, y: Seq) => <<<(x, y)
    case (x: TyCo, y: TyCo) => <<<(x, y)
    // A function-type x is larger than any non-function y. If y is a tuple type and x is neither
    // kind, x is smaller. All other combinations, including two function types or two tuple types,
    // go to <<<.
    case (x: Type, y: Type) =>
      if (x.funtypep)
        if (y.funtypep) <<<(x, y)
        else Some(false)
      else if (y.tupletypep)
        if (x.tupletypep) <<<(x, y)
        else Some(true)
      else <<<(x, y)
    // Lists compare lexicographically, and a proper prefix is smaller.
    case (x: List[Any], y: List[Any]) => itless(x.iterator, y.iterator)
    case (x: Prog, y: Prog) => <<<(x, y)
    case (x: Vdecl, y: Vdecl) => <<<(x, y)
    case (x: Assign, y: Assign) => <<<(x, y)
    case (x: Apl, y: Apl) => <<<(x, y)
    // None equals None and is smaller than any Some; two Somes compare by content.
    case (None, y: Option[_]) => if (None == y) None else Some(true)
    case (Some(x0), Some(y0)) => <<(x0, y0)
    case (Some(_), None) => Some(false)
    // Tuples of two to five elements compare component by component, and the first differing
    // component decides.
    case ((x1, x2), (y1, y2)) =>
      val cmp1 = <<(x1, y1)
      if (cmp1.isDefined) cmp1
      else <<(x2, y2)
    case ((x1, x2, x3), (y1, y2, y3)) =>
      val cmp1 = <<(x1, y1)
      if (cmp1.isDefined) cmp1
      else {val cmp2 = <<(x2, y2)
        if (cmp2.isDefined) cmp2
        else <<(x3, y3)
      }
    case ((x1, x2, x3, x4), (y1, y2, y3, y4)) =>
      val cmp1 = <<(x1, y1)
      if (cmp1.isDefined) cmp1
      else {val cmp2 = <<(x2, y2)
        if (cmp2.isDefined) cmp2
        else {val cmp3 = <<(x3, y3)
          if (cmp3.isDefined) cmp3
          else <<(x4, y4)
        }
      }
    case ((x1, x2, x3, x4, x5), (y1, y2, y3, y4, y5)) =>
      val cmp1 = <<(x1, y1)
      if (cmp1.isDefined) cmp1
      else {val cmp2 = <<(x2, y2)
        if (cmp2.isDefined) cmp2
        else {val cmp3 = <<(x3, y3)
          if (cmp3.isDefined) cmp3
          else {val cmp4 = <<(x4, y4)
            if (cmp4.isDefined) cmp4
            else <<(x5, y5)
          }
        }
      }
    // Any other pair, such as an Int against a String, throws a Typeerror; KivType values are
    // pretty-printed in the message.
    case _ =>
      if (x.isInstanceOf[KivType] && y.isInstanceOf[KivType]) {
        import kiv.printer.Prettyprint._
        throw Typeerror(List("Cannot compare " + pp(x) + " and " + pp(y)))
      }
      else throw Typeerror(List("Cannot compare " + x + " and " + y))
  }

  // new variable part for the variable var1
  def new_vp (var1:Xov, termstack:List[Expr], sim:Anysimpl, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], numeralp:Boolean, bothcontp:Boolean, functposp:Boolean) : List[((Xov, (Boolean, Boolean)),Cont)] = {
    // A numeral variable in function position is rejected with a message and Basicfuns.fail.
    if (numeralp && functposp) { System.err.println("new-vp: function numeral: Illegal simpl: "+sim); Basicfuns.fail}
    else {val (fstmvrepl,sndmvrepl) = mvrepl
	 /**
	  * A variable already met in this rule is mapped through mvrepl to its match variable, and
	  * such repeated occurrences are marked not single.
	  */
	 val replpos = indexOf_eq(fstmvrepl,var1)
	 if (replpos != -1)
	   List(((sndmvrepl(replpos),(false,numeralp)),
		 if (functposp)
		   new_tycont(List(var1.typ),termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
		 else new_cont(termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)))
	 else {val singlep =  ! (termstack exists (t => contains_eq(t.vars,var1)))
	       // The fresh match variable avoids the names already in sndmvrepl, and var1 -> mv is
	       // recorded so that later occurrences reuse it.
	       val mv = new_xov_list(List(var1),sndmvrepl, sndmvrepl, true).head
	       val newmvrepl = (var1::fstmvrepl, mv::sndmvrepl)
	       // In function position, the variable's type is inserted next as a type instance, before
	       // the remaining terms.
	       List(((mv,(singlep,numeralp)),
		     if (functposp)
		       new_tycont(List(var1.typ),termstack,sim,newmvrepl,tyvrepl,afcts,acargs,bothcontp)
		     else
		       new_cont(termstack,sim,newmvrepl,tyvrepl,
				afcts,acargs,bothcontp)))}}}

  // new operator part for the operator op1
  def new_opp (op1:NumOp, insttys:List[Type], termstack:List[Expr], sim:Anysimpl, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean) : Map[NumOp,Cont] = {
    // Builds a single-entry operator part: with type instances the continuation first
    // discriminates on them, otherwise it goes straight to the remaining terms.
    Map(op1 -> (if (insttys.nonEmpty)
                 new_tycont(insttys,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
               else
                 new_cont(termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)))}

  // new Mterm containing only the term ter
  def new_mterm (ter:Expr, termstack:List[Expr], sim:Anysimpl, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean, functposp:Boolean) : Mterm =
    // An operator's type instances are indexed only in function position; op.inst._2 is ignored
    // elsewhere.
    ter match {case op: InstOp =>
      Mterm(new_opp(op.rawop,if (functposp) op.inst._2 else Nil,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp), Nil, LongMap.empty[Mterm])
      case v:Xov => Mterm(Map.empty[NumOp, Cont], new_vp(v,termstack,sim,mvrepl,tyvrepl,afcts,acargs,numeralp = false,
      bothcontp,functposp), LongMap.empty[Mterm])
      // Numerals are accepted only when their content is a variable and they are not in function
      // position; every other case prints a message and fails.
      case Numexpr(nt) =>
        if (functposp) { System.err.println("new-mterm: function numeral: Illegal simpl: "+sim); Basicfuns.fail}
        else if (nt.xovp) Mterm(Map.empty[NumOp, Cont],new_vp(nt.asInstanceOf[Xov], termstack, sim, mvrepl, tyvrepl, afcts, acargs,
          numeralp = true, bothcontp, functposp), LongMap.empty[Mterm])
        else { System.err.println("new-mterm/nonvar numeral: Illegal simpl: "+sim); Basicfuns.fail}
      case Ap(fct, termlist) =>
        val assp = fct.instopp && (afcts contains fct.rawop)
        // Applications are keyed by arity, and the function symbol is inserted next in function
        // position with the arguments ahead of the rest, so f(a, b) with termstack [c] continues
        // as f over [a, b, c].
        val n = termlist.length
        // arguments of ac function symbols are not pushed on the termstack,
        // the whole term is recorded in acargs instead
        val new_termstack = if (assp) termstack else (termlist ::: termstack)
        val new_acargs = if (assp) (ter::acargs) else acargs
        Mterm(Map.empty[NumOp, Cont], Nil, LongMap(n.toLong -> new_mterm(fct, new_termstack, sim, mvrepl, tyvrepl,
          afcts, new_acargs, bothcontp, functposp = true)))
      // Terms of any other shape cannot be indexed and make the insertion fail.
      case _ => System.err.println("new-mterm/nonap: Illegal simpl: "+sim); Basicfuns.fail}

  // inserts the type instances tyinsts into tycont
  def mins_tycont (destr:Boolean, tycont:Mtypecont, tyinsts:List[Type], termstack:List[Expr], sim:Anysimpl, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean) : Mtypecont =
    {val (fsttyvrepl,sndtyvrepl) = tyvrepl
     // tyinsts must be nonempty: the head is matched, and restinsts is what follows it.
     val restinsts = tyinsts.tail
     // Type applications are flattened in preorder: a constructor c applied to t1, t2 and followed
     // by u continues with [t1, t2, u] below the entry for c.
     tyinsts match {case List(TyAp(tyco,typeargs),_*) =>
       val optrestcont = tycont.tycopart.get(tyco)
       val new_tyinsts = typeargs ::: restinsts
       // For an unknown constructor a fresh branch is built; in destructive mode tycopart is
       // updated on tycont itself.
       optrestcont match {case None => 
	   val newrestcont = if (new_tyinsts.isEmpty) 
				 new_cont(termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
			     else new_tycont(new_tyinsts,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
	   if (destr) 
	     {tycont.tycopart += (tyco -> newrestcont)
	      tycont}
	   else 
	     Mtypecont(tycont.tycopart + (tyco -> newrestcont),tycont.tyovpart)
			  case Some(oldrestcont) =>
			    // For a known constructor with no instances left, the stored continuation takes
			    // the remaining terms; otherwise it must be an Mtypecont to take further
			    // instances.
			    val cont = if (new_tyinsts.isEmpty) 
					   mins_cont(destr,oldrestcont,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
				       else if (oldrestcont.mtypecontp)
					      mins_tycont(destr,oldrestcont.asInstanceOf[Mtypecont],new_tyinsts,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
					    else {System.err.println("mins_tycont non typecont: Illegal simpl: "+sim); Basicfuns.fail}
			    // In destructive mode the recursive call has already changed the stored
			    // continuation, so its result is not stored again.
			    if (destr) tycont
			    else Mtypecont(tycont.tycopart + (tyco -> cont),tycont.tyovpart)}
		  case List(v: TyOv,_*) =>
		    // Type variables are renamed like term variables: a repeated one reuses its
		    // replacement, and a first occurrence gets a fresh variable from newtyov that avoids
		    // sndtyvrepl.
		    val replpos = indexOf_eq(fsttyvrepl,v)
		    val (repltyv,firstoccp) = if (replpos != -1) (sndtyvrepl(replpos),false)
					      else (DefNewSig.newtyov(v,sndtyvrepl),true)
		    val newtyvrepl = if (firstoccp) (v::fsttyvrepl,repltyv::sndtyvrepl)
				     else tyvrepl 
		    // An entry is shared only if both the replacement variable (by reference) and the
		    // first-occurrence flag agree; a positive position means one was found.
		    val pos = Primitive.position_test((x : ((TyOv, Boolean), Cont)) => x._1._1.eq(repltyv) && x._1._2 == firstoccp, tycont.tyovpart)
		    if (pos > 0) 
		      {val (repltyvfirstoccp,restcont) = Basicfuns.get(pos,tycont.tyovpart)
		       val newcont = if (restinsts.isEmpty) 
				       mins_cont(destr,restcont,termstack,sim,mvrepl,newtyvrepl,afcts,acargs,bothcontp)
				     else mins_tycont(destr,restcont.asInstanceOf[Mtypecont],restinsts,termstack,sim,mvrepl,newtyvrepl,afcts,acargs,bothcontp)
		       if (destr) tycont
		       else Mtypecont(tycont.tycopart,Basicfuns.set(pos,(repltyvfirstoccp,newcont),tycont.tyovpart))}
		    else {val newcont = if (restinsts.isEmpty) 
					  new_cont(termstack,sim,mvrepl,newtyvrepl,afcts,acargs,bothcontp)
					else new_tycont(restinsts,termstack,sim,mvrepl,newtyvrepl,afcts,acargs,bothcontp)
			  // New type-variable entries are prepended to tyovpart.
			  if (destr) 
			    {tycont.tyovpart = ((repltyv,firstoccp),newcont)::tycont.tyovpart
			     tycont}
			  else Mtypecont(tycont.tycopart,((repltyv,firstoccp),newcont)::tycont.tyovpart)}}}

  // new type continuation for the type instances tyinsts
  def new_tycont (tyinsts:List[Type], termstack:List[Expr], sim:Anysimpl, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean) : Mtypecont =
    {val (fsttyvrepl,sndtyvrepl) = tyvrepl
     val restinsts = tyinsts.tail
     // Builds a fresh chain without lookups, flattening type applications in preorder as
     // mins_tycont does, and ends in new_cont once all instances are consumed.
     tyinsts match {case List(TyAp(tyco,typeargs),_*) =>
       val new_tyinsts = typeargs ::: restinsts
       val restcont = if (new_tyinsts.isEmpty) 
			new_cont(termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
		      else new_tycont(new_tyinsts,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
       Mtypecont(Map(tyco -> restcont),Nil)
     case List(v: TyOv,_*) =>
       val replpos = indexOf_eq(fsttyvrepl,v)
       val (repltyv,firstoccp) = if (replpos != -1) (sndtyvrepl(replpos),false)
				 else (DefNewSig.newtyov(v,sndtyvrepl),true)
       val newtyvrepl = if (firstoccp) (v::fsttyvrepl,repltyv::sndtyvrepl) else tyvrepl 
       val newcont = if (restinsts.isEmpty) new_cont(termstack,sim,mvrepl,newtyvrepl,afcts,acargs,bothcontp)
		     else new_tycont(restinsts,termstack,sim,mvrepl,newtyvrepl,afcts,acargs,bothcontp)
       Mtypecont(Map.empty[TyCo, Cont],List(((repltyv,firstoccp),newcont)))}}

  // new continuation for the remaining termstack
  def new_cont (termstack:List[Expr], sim:Anysimpl, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean) : Cont = {
    // With bothcontp every node is a Bothcont, which holds finished simplifiers and further terms
    // at once; a rule ending here gets an empty Mterm beside it.
    if (bothcontp)
      if (termstack.isEmpty) 
	// The stored simplifier is renamed by mvrepl and carries the ac arguments collected so far.
	Bothcont(List(sim.mvtiseanysimpl(mvrepl,acargs)), MtermFct.create_new_empty_mterm)
      else Bothcont(Nil,
		    new_mterm(termstack.head,termstack.tail,sim,mvrepl,
			      tyvrepl,afcts,acargs,bothcontp,functposp=false))
    else if (termstack.isEmpty) Simplcont(List(sim.mvtiseanysimpl(mvrepl,acargs)))
      else Mtermcont(new_mterm(termstack.head,termstack.tail,sim,
			       mvrepl,tyvrepl,afcts,acargs,bothcontp,functposp=false))}

  // inserts the remaining termstack into cont
  def mins_cont (destr:Boolean, cont:Cont, termstack:List[Expr],
			sim:Anysimpl, mvrepl:(List[Xov],List[Xov]),
			tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op],
			   acargs:List[Expr], bothcontp:Boolean) : Cont =
    // The continuation kind must fit the state: a Simplcont only when bothcontp is off and no
    // terms remain, a Mtermcont only when bothcontp is off and terms remain. Any mismatch prints a
    // message and fails.
    cont match {case simplcont @ Simplcont(simpllist) =>
      if (bothcontp)
	{System.err.println("unexpected simplcont when bothcontp=true: Illegal simpl: "+sim)
	 Basicfuns.fail}
      else if (termstack.isEmpty) 
	     {val sl = adjoin_anysimpequal(sim.mvtiseanysimpl(mvrepl,acargs), simpllist)
	      // With destr the list inside the existing node is replaced; otherwise a new node is
	      // returned.
	      if (destr) {simplcont.simpllist = sl;simplcont}
	      else Simplcont(sl)}
      else {System.err.println("unexpected simplcont with nonempty termstack in mins_cont: Illegal simpl: "+sim)
	    Basicfuns.fail}
      case mtermcont @ Mtermcont(mterm) =>
	if (bothcontp)
	  {System.err.println("unexpected mtermcont when bothcontp=true: Illegal simpl: "+sim)
	   Basicfuns.fail}
	else if (termstack.isEmpty)
	       {System.err.println("unexpected mtermcont with empty termstack in mins_cont: Illegal simpl: "+sim)
		Basicfuns.fail}
	     else {val mt = minslist_h(destr,termstack,sim,mterm,mvrepl,tyvrepl,
				       afcts,acargs,bothcontp)
		   if (destr) {mtermcont.mterm = mt
			       mtermcont}
		   else Mtermcont(mt)}
      // A Bothcont accepts both cases: the rule either ends here or continues into its Mterm.
      case bothcont @ Bothcont(simpllist,mterm) =>
	if (termstack.isEmpty)
	  {val sl =  adjoin_anysimpequal(sim.mvtiseanysimpl(mvrepl,acargs), simpllist)
	   if (destr) {bothcont.simpllist = sl;bothcont}
	   else Bothcont(sl,mterm)}
	else {val mt = minslist_h(destr,termstack,sim,mterm,mvrepl,tyvrepl,
				  afcts,acargs,bothcontp)
	      if (destr) {bothcont.mterm = mt;bothcont}
	      else Bothcont(simpllist,mt)}
      // Type continuations are handled only by mins_tycont and are rejected here.
      case Mtypecont(typart, vartyparts) => throw(Usererror(List("Illegal Mtypecont mins_cont")))
      }

  // inserts the variable var1 into the variable part varpar
  def minsvp (destr:Boolean, var1:Xov, termstack:List[Expr], sim:Anysimpl, varpar:List[((Xov, (Boolean, Boolean)),Cont)], mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], numeralp:Boolean, bothcontp:Boolean, functposp:Boolean) : List[((Xov, (Boolean, Boolean)),Cont)] = {
    val (fstmvrepl,sndmvrepl) = mvrepl
    // For a repeated variable, only a non-single entry with the same match variable and numeral
    // flag can be shared; otherwise a new non-single entry is added.
    val replpos = indexOf_eq(fstmvrepl,var1)
    if (replpos != -1) 
      {val mv = sndmvrepl(replpos)
       val pos = Primitive.position_test((x : ((Xov, (Boolean, Boolean)),Cont)) => x._1._1.eq(mv) && !x._1._2._1 && x._1._2._2 == numeralp, varpar)
       if (pos > 0) 
	 {val ((mv,falsenumeralp),cont) = Basicfuns.get(pos,varpar)
	  val cont2 = if (functposp)
			mins_tycont(destr,cont.asInstanceOf[Mtypecont],List(var1.typ),termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
		      else mins_cont(destr,cont,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
	  if (destr) varpar
	  else Basicfuns.set(pos,((mv,falsenumeralp),cont2),varpar)}
       else {val cont = if (functposp)
			    new_tycont(List(var1.typ),termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
			else new_cont(termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
	     addtovarpar(mv,false,numeralp,cont,varpar)}}
    else {val singlep =  ! (Primitive.FlatMap ((x : Expr) => x.vars,termstack) contains var1)
	  val pos = Primitive.position_test((x : ((Xov, (Boolean, Boolean)),Cont)) => ! (contains_eq(sndmvrepl,x._1._1)) && singlep == x._1._2._1 && numeralp == x._1._2._2, varpar)
	  if (pos > 0) 
	    {val ((mv,singlepnumeralp),cont) = Basicfuns.get(pos,varpar)
	     val newmvrepl = (var1::fstmvrepl, mv::sndmvrepl)
	     val cont2 = if (functposp)
			   mins_tycont(destr,cont.asInstanceOf[Mtypecont],List(var1.typ),termstack,sim,newmvrepl,tyvrepl,afcts,acargs,bothcontp)
			 else mins_cont(destr,cont,termstack,sim,newmvrepl,tyvrepl,afcts,acargs,bothcontp)
	     if (destr) varpar
	     else Basicfuns.set(pos,((mv,singlepnumeralp),cont2),varpar)}
	  else {val mv = new_xov_list(List(var1),sndmvrepl, sndmvrepl,true).head
		val newmvrepl = (var1::fstmvrepl, mv::sndmvrepl)
		val cont = if (functposp)
			     new_tycont(List(var1.typ),termstack,sim,newmvrepl,tyvrepl,afcts,acargs,bothcontp)
			   else new_cont(termstack,sim,newmvrepl,tyvrepl,afcts,acargs,bothcontp)
		addtovarpar(mv,singlep,numeralp,cont,varpar)}}}

  // adds a new entry to varpar before the first entry that is not single and not numeral-only behind it
  def addtovarpar (mv:Xov, singlep:Boolean, numeralp:Boolean,cont:Cont, varpar:List[((Xov, (Boolean, Boolean)),Cont)]) : List[((Xov, (Boolean, Boolean)),Cont)] =
    // Single numeral entries always go first. Others skip single heads, and non-single non-numeral
    // entries also skip numeral heads; e.g. with head flags [(single, not numeral), (not single,
    // numeral), (not single, not numeral)], a (not single, not numeral) entry lands before the
    // third.
    if (varpar.isEmpty || (singlep && numeralp)) ((mv, (singlep:Boolean, numeralp:Boolean)),cont) :: varpar
    else {val (_, (singleoccp, truenumeralp)) = varpar.head._1
          // This reads as singleoccp || ((!singlep && !numeralp) && truenumeralp), since && binds
          // tighter than ||.
          if (singleoccp || !(singlep || numeralp) && truenumeralp)
            varpar.head :: addtovarpar(mv,singlep,numeralp,cont,varpar.tail)
          else ((mv, (singlep:Boolean, numeralp:Boolean)),cont) :: varpar}

  // inserts the operator op1 into the operator part oppar
  def minsopp (destr:Boolean, op1:NumOp, insttys:List[Type], termstack:List[Expr], sim:Anysimpl, oppar:Map[NumOp,Cont], mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean) : Map[NumOp,Cont] = {
    val op_val = oppar.get(op1)
    // For an existing operator, type instances continue in its Mtypecont. With no instances and no
    // terms left, the simplifier joins its Bothcont or Simplcont list, the cast following
    // bothcontp. Otherwise the remaining terms go through mins_cont.
    if (op_val.nonEmpty)
      {val op_cont = op_val.get
       if (insttys.nonEmpty) 
         if (! op_cont.mtypecontp)
           {System.err.println("minsopp non typecont: Illegal simpl: "+sim)
            Basicfuns.fail}
	 else {val cont = mins_tycont(destr,op_cont.asInstanceOf[Mtypecont],
				      insttys,termstack,sim,mvrepl,tyvrepl,
				      afcts,acargs,bothcontp)
	       // In destructive mode the nested update has already changed the stored continuation, so
	       // oppar itself is returned.
	       if (destr) oppar
	       else oppar + (op1 -> cont)}
       else if (termstack.isEmpty) 
	 if (bothcontp) 
	   {val sc = op_cont.asInstanceOf[Bothcont]
	    val sl = sc.simpllist
	    val newsl = adjoin_anysimpequal(sim.mvtiseanysimpl(mvrepl,acargs),sl)
	    if (destr) {sc.simpllist = newsl
			oppar}
	    else oppar + (op1 -> Bothcont(newsl,sc.mterm))}
	 else {val sc = op_cont.asInstanceOf[Simplcont]
	      val sl = sc.simpllist
	      val newsl = adjoin_anysimpequal(sim.mvtiseanysimpl(mvrepl,acargs),sl)
	      if (destr) {sc.simpllist = newsl
			  oppar}
	      else oppar + (op1 -> Simplcont(newsl))}
       else {val newsc = mins_cont(destr,op_cont,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
	     if (destr) oppar
	     else oppar + (op1 -> newsc)}}
    else if (insttys.nonEmpty)
	   {val newtc = 
	      // For a new operator, the continuation is built fresh with the same container kinds
	      // new_cont would choose; the map gains an entry even in destructive mode.
	      new_tycont(insttys,termstack,sim,mvrepl,tyvrepl,afcts,acargs,bothcontp)
	    oppar + (op1 -> newtc)}
	 else if (bothcontp) 
		if (termstack.isEmpty) 
		  oppar + (op1 ->  Bothcont(List(sim.mvtiseanysimpl(mvrepl,acargs)),
					   MtermFct.create_new_empty_mterm))
		else oppar + (op1 -> Bothcont(Nil,
					     new_mterm(termstack.head,termstack.tail,
						       sim,mvrepl,tyvrepl,
						       afcts,acargs,
						       bothcontp,functposp=false)))
	 else if (termstack.isEmpty) 
		oppar + (op1 ->  Simplcont(List(sim.mvtiseanysimpl(mvrepl,acargs))))
	      else oppar + (op1 -> Mtermcont(new_mterm(termstack.head,termstack.tail,sim,
						      mvrepl,tyvrepl,afcts,
						      acargs,bothcontp,functposp=false)))}

  // inserts the application ap into the application part appar, keyed by the number of arguments
  def minsapp (destr:Boolean, ap:Ap, termstack:List[Expr], sim:Anysimpl, appar:LongMap[Mterm], mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean) : LongMap[Mterm] = {val op = ap.fct
				    val termlist = ap.termlist
				    // For an ac function, the application goes to acargs and its arguments are not
				    // inserted: with + in afcts, a + b under termstack [c] continues as + over [c]
				    // with a + b prepended to acargs.
				    val assp = op.instopp && (afcts contains op.rawop)
				    val n = termlist.length
				    val (new_termstack, new_acargs) = if (assp) (termstack,ap::acargs)
								      else (termlist ::: termstack,acargs)
				    
				    // Applications are grouped by argument count, so f(x) and g(y) share the
				    // arity-1 entry and are told apart by their function symbols inside it.
				    val opt_mter = appar.get(n)
				    if (opt_mter.nonEmpty) 
				      {val mter = opt_mter.get
				       val newmt = mins(destr,op,sim,mter,new_termstack,mvrepl,tyvrepl,afcts,new_acargs,bothcontp,functposp=true)
				       if (destr) appar
				       else appar + (n.toLong -> newmt)}
				    else appar + (n.toLong -> new_mterm(op,new_termstack, sim, mvrepl, tyvrepl, afcts,new_acargs,bothcontp,functposp=true))}



  // inserts the term ter (followed by termstack) into mter
  def mins (destr:Boolean, ter:Expr, sim:Anysimpl, mter:Mterm, termstack:List[Expr], mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean, functposp:Boolean=false) : Mterm = {
    // Depending on destr, each set_ call either changes mter or returns an updated copy holding
    // the new part.
    ter match {case op: InstOp =>
      mter.set_oppart(destr,minsopp(destr,op.rawop,if (functposp) op.inst._2 else Nil ,termstack,sim,mter.oppart,mvrepl,
        tyvrepl, afcts, acargs, bothcontp))
      case v:Xov => mter.set_varpart(destr,
        minsvp(destr, v, termstack, sim, mter.varpart, mvrepl, tyvrepl,afcts,acargs,
          numeralp = false,bothcontp, functposp))
      case Numexpr(nt) =>
        if (nt.xovp) mter.set_varpart(destr,minsvp(destr,nt.asInstanceOf[Xov],termstack,sim,
          mter.varpart,mvrepl,tyvrepl,afcts,acargs, numeralp = true,bothcontp, functposp))
	else {System.err.println("mins: nonvariable numeral: Illegal simpl: "+sim); Basicfuns.fail}
      case ap:Ap => mter.set_appart(destr, minsapp(destr, ap, termstack, sim,
        mter.appart, mvrepl, tyvrepl, afcts, acargs, bothcontp))
      case _ => System.err.println("mins: nonap: Illegal simpl: "+sim); Basicfuns.fail}}

  // inserts the head of termli with the rest of termli as termstack
  def minslist_h (destr:Boolean, termli:List[Expr], sim:Anysimpl, mter:Mterm, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], acargs:List[Expr], bothcontp:Boolean) : Mterm =
    // termli must be nonempty: its head is inserted now and its tail becomes the termstack.
    mins(destr,termli.head,sim,mter,termli.tail,mvrepl,tyvrepl,afcts,acargs,bothcontp)

  def minslist (destr:Boolean, termli:List[Expr], sim:Anysimpl, mter:Mterm, mvrepl:(List[Xov],List[Xov]), tyvrepl:(List[TyOv],List[TyOv]), afcts:List[Op], bothcontp:Boolean) : Mterm =
    // Insertion starts with no ac arguments.
    minslist_h(destr,termli,sim,mter,mvrepl,tyvrepl,afcts,Nil,bothcontp)

  // inserts the simplifier sim for the terms termlist into obj
  def minsert (destr:Boolean, obj:Mterm, termlist:List[Expr],sim:Anysimpl,
	       afcts:List[Op], bothcontp:Boolean) : Mterm =
    // A new rule starts with empty term and type replacement pairs, so each variable's first
    // occurrence counts as new.
    minslist(destr,termlist,sim,obj,(Nil,Nil),(Nil,Nil),afcts,bothcontp)}
