/*
 * Builds Tlstate values from proof premises or sequents, and provides combinators that create,
 * test, apply and wrap Tlrule and Primtlrule values. A Tlrule maps a state to a list of named
 * options, each holding a deferred thunk. Testing runs that function and treats an empty list as
 * failure, and applying forces the first option. A Primtlrule instead splits into a test function
 * that yields an argument and an apply function that consumes it. The weakenp, dnf and path
 * wrappers change that field while the inner rule runs and write the old value back into each
 * result state, and every failure is raised by throwing fail().
 */
package kiv.tl

import kiv.proof._
import kiv.prog.Procdecl
import kiv.simplifier._
import kiv.util._
import kiv.util.Basicfuns.fail
import kiv.kivstate.Devinfo
import kiv.expr._
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint

object Genrule{

  //ACHTUNG!!!!!!!!!!!!!!!!!!!!!
  //returns TLSTATE WITH st_obj of tlseq!!!! NOT expr
  def mktlfma(res:Devinfo,premno:Int,no:Int,sucp:Boolean) =
    // Premises are numbered from 1 while rgis is indexed from 0, hence premno-1. The selected
    // formula comes from the succedent if sucp holds, otherwise from the antecedent, at index no,
    // and it is paired with true_op as environment. sucp also fills the third constructor slot.
    Tlstate[Tlseq]( Tlseq(GlobalSig.true_op, res.rtre.prem(premno).select_fpos(Fmapos(if(sucp) Rightloc else Leftloc,no)) ),
    0,sucp,List(),Emptyarg,List(),((res.rgis)(premno-1))::Nil, (res.rtre.prem(premno)).vars, (res.rtre.prem(premno)).allvars,res)

  def mktl(res:Devinfo,premno:Int) =
    // Wraps the whole premise sequent in a one-element list, so st_prem later yields it back.
    Tlstate[List[Seq]](List(res.rtre.prem(premno)), 0, false,  List(), Emptyarg, List(), List((res.rgis)(premno-1)), (res.rtre.prem(premno)).vars, (res.rtre.prem(premno)).allvars,res)

  // the tlseq has the formulas conjunctated and not sequent!
  def mktlstate_simple(path:List[Int], phi:Seq) = 
    // Throws if phi has an empty succedent, because suc.head is taken, and any further succedent
    // formulas are dropped. The Devinfo is a default one built from a fixed project name, not one
    // from a real development.
    Tlstate[Tlseq](Tlseq(FormulaFct.mk_conjunction(phi.ant), phi.suc.head), 0, false, path, Emptyarg, List(), Nil, phi.vars, phi.allvars, Devinfo.default_devinfo("someprojectname"))

  def mktlstate_devinfo(devinfo:Devinfo, path:List[Int], phi:Seq) = 
    // Same construction as mktlstate_simple, except that the caller supplies the Devinfo.
    Tlstate[Tlseq](Tlseq(FormulaFct.mk_conjunction(phi.ant), phi.suc.head), 0, false, path, Emptyarg, List(), Nil, phi.vars, phi.allvars, devinfo)
  
  def mktlstate_obj[A](devinfo:Devinfo, obj:A) = 
    // Path, used list, infos and both variable lists all start empty, and the weaken flag is 0.
    Tlstate[A](obj, 0, false, List(), Emptyarg, List(), Nil, Nil, Nil, devinfo)

  def st_add_used[A](used:Csimprule,state:Tlstate[A]) = 
    state.setSt_used(Primitive.adjoin(used,state.st_used))

  def st_add_useds[A](useds:List[Csimprule],state:Tlstate[A]) = {
    // An empty list returns the same state object untouched, so detunion is skipped.
    if (useds.isEmpty) state
    else state.setSt_used(Primitive.detunion(useds, state.st_used)) }
  
  /**
   * Records the sequent as a used rule tagged with the feature string "tl".
   */
  def st_add_usedtlseq[A](seq:Seq,state:Tlstate[A]) = st_add_used(Csimpseqwithfeature(seq,"tl"),state)
  def st_add_useddecl[A](pre:Expr,pdecl:Procdecl,state:Tlstate[A]) = st_add_used(CsimpDeclaration(pre,pdecl),state)

  /**
   * Throws NoSuchElementException on an empty object list.
   */
  def st_prem[A](state:Tlstate[List[A]]) = state.st_obj.head
  
  /**
   * Throws NoSuchElementException when no info is stored, as for states built by mktlstate_simple.
   */
  def st_info[A](state:Tlstate[A]) = state.st_infos.head

  def set_st_expr(xpr:Expr, state:Tlstate[Tlseq]) = {
    val tlseq = state.st_obj
    // Keeps the environment and replaces only the expression part.
    state.setSt_obj(Tlseq(tlseq.tlseq_env,xpr)) }

//absract patterns
  def r_make[A, B](name: String,
                   tstf: Tlstate[A] => List[(String,() => Tlstate[B])],
                   hash:Hashval):
      Tlrule[A, B] =
    // Note the argument order: r_make takes the name first, but the Tlrule constructor takes the
    // hash first.
    Tlrule[A, B](hash, name, tstf)

/*
       name:String
       testfunc: Tlstate[objpre] => argtype,
       appfunc: (Tlstate[objpre], argtype) => Tlstate[objpost])
*/
  def r_mk_state[A, B]
    (name:String,
     tstf: Tlstate[A] => (() => Tlstate[B])):
      Tlrule[A, B] =
    // tstf runs during the test phase, so its exceptions surface at test time. The rule yields
    // exactly one option, named after the rule, whose thunk defers the work that tstf returned.
    r_make(name,
      { state: Tlstate[A] => val appf = tstf(state); List((name,() => appf()))},
      Hashval.hashval_none)

  def primr_mk_state[A, /*arg type,*/ AUX, B]
    (name:String,
     tstf: Tlstate[A] => AUX,
     appf: (Tlstate[A], AUX) => Tlstate[B]):
      Primtlrule[A, B, /*arg type,*/ AUX] =
    // The result carries no hash.
    Primtlrule[A, B, AUX](name, tstf, appf, Hashval.hashval_none)

  def r_mk_simple[A, B]
    (tstf: A => (()=> B)):
      Tlrule[A, B] =
    r_mk_state("",
      { state: Tlstate[A] =>
	/**
	 * The test sees only st_obj, and the returned thunk keeps every other state field and swaps in
	 * the new object.
	 */
	val appf = tstf(state.st_obj);
	(() => state.setSt_obj(appf())) })

  def primr_mk_simple[A, B]
    (tstf: A => Boolean,
    appf: (A,Boolean) => B):
      Primtlrule[A, B, Boolean] =
    primr_mk_state("",
      { state: Tlstate[A] => if(tstf(state.st_obj)) true
	else throw fail() },
      { (state: Tlstate[A], arg: Boolean) =>
	val obj = state.st_obj;
	state.setSt_obj(appf(obj, arg)) })

/*
       simplification: change output object to true, no parameters
*/
  def r_mk_state_tst[A] (name:String, tstf: Tlstate[A] => Boolean):
  Tlrule[A, Boolean] =
    r_mk_state(name,{ state: Tlstate[A] => 
		     // On success the state's object becomes the Boolean true, and all other fields are
		     // kept.
		     if(tstf(state)) (() => state.setSt_obj(true)) else throw fail()    })

  def primr_mk_state_tst[A, AUX]
    (name:String,	tstf: Tlstate[A] => AUX):
      Primtlrule[A, Boolean, AUX] =
    // The argument produced by tstf is ignored, and only the object is set to true.
    primr_mk_state(name, tstf,
		   { (state: Tlstate[A], arg: AUX) => state.setSt_obj(true) })

//simplify more: no args, no output objects
  def r_mk_simple_tst[A](tstf: A => Boolean): Tlrule[A, Boolean] =
    // The test failing throws, and otherwise the object is replaced by true.
    r_mk_simple({ (obj: A) => if(tstf(obj)) (() => true) else throw fail() })

  def primr_mk_simple_tst[A](tstf: A => Boolean):
      Primtlrule[A, Boolean, Boolean] =
    primr_mk_simple(tstf, { (state: A, arg: Boolean) => true })

/*
       simplification: change output object (no change possible then, use tstate-fun then), no parameters
*/
  def r_mk_state_app[A, B]
    (name:String,
     appf: Tlstate[A] => Tlstate[B]):
      Tlrule[A, B] =
    // The test phase never fails by itself, because appf runs only when the option's thunk is
    // forced.
    r_mk_state(name, { state: Tlstate[A] => () => appf(state) })

  def primr_mk_state_app[A, /*arg type,*/ AUX, B]
    (name:String,
    appf: (Tlstate[A], List[AUX]) => Tlstate[B]):
      Primtlrule[A, B, /*arg type*/ List[AUX]] =
    primr_mk_state[A,/* arg type,*/ List[AUX], B](
      name, { state: Tlstate[A] => /*arg*/List[AUX]() }, appf)

//simplify more: no args
  def r_mk_simple_app[A, B](appf: A => B):
      Tlrule[A, B] =
    // Never fails at test time, and appf runs on the object when the option is forced.
    r_mk_simple({ obj: A => (() => appf(obj)) })

  def primr_mk_simple_app[A, B](appf: (A, Boolean) => B):
      Primtlrule[A, B, Boolean] =
    // The test always passes, so appf is always called with true.
    primr_mk_simple({ a:A => true}, appf)

//access functions
  def r_appf[A, B](opts: List[(A, B)]): B =
    // Returns the first option's thunk without running it, so a caller must invoke it.
    if(opts.isEmpty) throw fail()
      else opts.head._2

  def r_test[A, B](rule: Tlrule[A, B], state: Tlstate[A]) = {
    val opts = rule.r_func(state)
    // Normalises the result: callers get either a non-empty option list or an exception.
    if(opts.isEmpty) throw fail()
    else opts
  }

  def primr_test[A, B, /*arg type,*/ AUX](
    rule: Primtlrule[A, B, /*arg type,*/ AUX],
    state: Tlstate[A])
      :/*arg type*/ AUX =
    rule.primr_testfunc(state)

  def r_apply[A, B](rule: Tlrule[A,B], state: Tlstate[A]) = 
    // Tests, then forces the first option. Failures from either phase propagate as exceptions.
    r_appf(r_test(rule,state))()

  def r_apply_with_truename[A,B](rule:Tlrule[A,B], state:Tlstate[A] ) = {
    val opts = r_test(rule,state)
    val appf = r_appf(opts)
    (appf(), opts.head._1)
  }

  def primr_apply[A, B, /*arg type,*/ AUX]
    (rule: Primtlrule[A, B, /*arg type,*/ AUX],
    state: Tlstate[A])=
    // Test and apply both run on the same input state.
    rule.primr_appfunc(state, primr_test(rule, state))

/*
       state-functor
*/
  def r_set_name[A, B](name:String, rule:Tlrule[A,B]) = 
    Tlrule[A,B](rule.r_hash, name, { state => 
		      val opts = rule.r_func(state)
		      // Renames the rule and every option it produces, and keeps the hash.
		      opts.map(opt => (name, opt._2)) })

  def primr_set_name[A, B, /*arg type,*/ AUX]
    (name:String,
    rule: Primtlrule[A, B, AUX]):
      Primtlrule[A, B, /*arg type,*/ AUX] =
    Primtlrule(name, rule.primr_testfunc, rule.primr_appfunc, rule.primr_hash)

  def r_set_hash[A, B](hash:Hashval, rule:Tlrule[A,B]) = 
    // Only the hash changes, and name and function are reused.
    Tlrule(hash, rule.r_name, rule.r_func)

  def primr_set_hash[A, B, C]
    (hash:Hashval,
    rule: Primtlrule[A, B, C]):
      Primtlrule[A, B, C] =
    Primtlrule(rule.primr_name, rule.primr_testfunc,
	       rule.primr_appfunc, hash)
/*
       state- and applyfunctor
*/
  def r_set_func[A, B, C, D]
    (tstf: Tlstate[A] => List[(String, () => Tlstate[B])],
    rule: Tlrule[C, D]):
      Tlrule[A, B] =
    // Keeps the old rule's hash and name but discards its function entirely. For that reason the
    // types C and D of the old rule are unrelated to the result types.
    Tlrule(rule.r_hash, rule.r_name, tstf)

  def primr_set_testfunc[A, B, C]
    (tstf: Tlstate[A] => B,
    rule: Primtlrule[A, C, B]):
      Primtlrule[A, C, B] =
    Primtlrule(rule.primr_name, tstf,
	       rule.primr_appfunc, rule.primr_hash)

  def primr_set_appfunc[A, /*arg type*/ B, C, D]
    (appf: (Tlstate[A], /*arg type*/ B) => Tlstate[C],
    rule: Primtlrule[A, D, /*arg type*/ B]):
      Primtlrule[A, C, /*arg type*/ B] =
    Primtlrule(rule.primr_name, rule.primr_testfunc,
	       appf, rule.primr_hash)

/*
adds applicability test f to this rule
*/
  def r_add_test[A, B](tstf: Tlstate[A] => Boolean, rule : Tlrule[A,B]) = 
    r_set_func(
	{ state: Tlstate[A] =>
	  // Uses r_test, so an inner rule with no options also fails here. The inner rule is never
	  // consulted when tstf is false.
	  if(tstf(state)) r_test(rule, state)
	    else throw fail() },
	rule)

  def rfun_add_test[A, B](tstf: A => Boolean,
    rule: A => B):
      A => B =
	{ state: A =>
	  // The function counterpart of r_add_test: it passes the state through directly, with no
	  // options list.
	  if(tstf(state)) rule(state)
	    else throw fail() }

  def r_add_tlseqexpr_test[A](tst_f:Expr=>Boolean, rule:Tlrule[Tlseq,A]) = 
  	// The check looks only at the expression part of the Tlseq, not at its environment.
  	r_add_test({state:Tlstate[Tlseq] => tst_f(state.st_obj.tlseq_expr) },rule)

  def rfun_add_tlseqexpr_test[A](tst_f:Expr=>Boolean, rule:Tlstate[Tlseq] => A) = 
  	rfun_add_test({state:Tlstate[Tlseq] => tst_f(state.st_obj.tlseq_expr) },rule)

  def primr_add_test[A, B, C]
		    (tstf: Tlstate[A] => Boolean,
         	     rule: Primtlrule[A, B, C]):Primtlrule[A, B, C] =
    primr_set_testfunc(
      { state:Tlstate[A] =>
	// When tstf fails, the original test function of the rule is never run.
	if(tstf(state)) primr_test(rule,state) else throw fail() },
      rule)

  def r_update_res[A, B, C](updf: Tlstate[A] => Tlstate[B],
    rule: Tlrule[C, A]):
      Tlrule[C, B] =
    r_set_func(
      { state: Tlstate[C] =>
	/**
	 * Each result is post-processed lazily inside its thunk, so updf runs only for the option
	 * actually forced. Option names are kept.
	 */
	val opts = rule.r_func(state)
	opts.map(
	  { opt: (String, () => Tlstate[A]) =>
	    val optname = opt._1;
	    val appf = opt._2;
	    (optname, () => updf(appf())) }) },
      rule)

  def primr_update_res[A, B, C, /*arg type*/ D]
    (updf: Tlstate[A] => Tlstate[B],
    rule: Primtlrule[C, A, /*arg type*/ D]):
      Primtlrule[C, B, /*arg type*/ D] =
    primr_set_appfunc(
      { (state: Tlstate[C], arg: D) =>
	// updf is applied after the original apply function has run.
	updf(rule.primr_appfunc(state, arg)) },
      rule)

  def primr_add_usedtlseq[A,B, C](seq:Seq, rule:Primtlrule[A,B, C]):Primtlrule[A,B, C] = 
    	// After the rule applies, seq is recorded as used in the result state.
    	primr_update_res({state:Tlstate[B] => st_add_usedtlseq(seq,state) }, rule)

  // Only weakenp value 1 passes this test, and value 2 passes neither this nor r_strengthenp.
  def r_weakenp[A, B](rule: Tlrule[A,B]) =     r_add_test({state:Tlstate[A] => state.st_weakenp == 1}, rule)
  def primr_weakenp[A, B, C](rule: Primtlrule[A,B, C]) = primr_add_test({state:Tlstate[A] => state.st_weakenp == 1}, rule)

  // Only weakenp value 0 passes this test.
  def r_strengthenp[A, B](rule: Tlrule[A,B]) =     r_add_test({state:Tlstate[A] => state.st_weakenp == 0}, rule)
  def primr_strengthenp[A, B, C](rule: Primtlrule[A,B, C]) = primr_add_test({state:Tlstate[A] => state.st_weakenp == 0}, rule)

  def r_update_weaken[A, B](upd_f: Int => Int, rule: Tlrule[A,B]) =     
    r_set_func({state:Tlstate[A] => 
      val old_weakenp = state.st_weakenp
      val new_weakenp = upd_f(old_weakenp)
      // The inner rule is tested with the updated flag, and its thunks were built from that
      // updated state. The test goes through r_test, so an empty option list fails.
      val opts = r_test(rule, state.setSt_weakenp(new_weakenp))
      // Each result gets the caller's original flag back. For example, toggling with state flag 0
      // lets the inner rule see 1, and the result again carries 0.
      opts.map({opt:(String, ()=>Tlstate[B]) => val newf = opt._2; (opt._1, ()=>newf().setSt_weakenp(old_weakenp))})
    }, rule)

  def toggle_weaken(weakenp:Int) =  
    weakenp match {
      case 0 => 1
      case 1 => 0
      // 2 is a fixed point, so toggling leaves it unchanged.
      case 2 => 2
      // Any value outside 0, 1 and 2 raises Brancherror.
      case _ => throw Brancherror() }

  def r_toggle_weaken[A,B](rule: Tlrule[A,B]) =     r_update_weaken(toggle_weaken, rule)

  // Setting the flag to 2 makes both r_weakenp and r_strengthenp fail inside the wrapped rule.
  def r_equiv[A,B](rule: Tlrule[A,B]) =     r_update_weaken({_: Int => 2}, rule)

  def r_update_path[A, B](upd_f: List[Int] => List[Int], rule: Tlrule[A,B]) =     
    r_set_func({state:Tlstate[A] => 
      val old_path = state.st_path
      val new_path = upd_f(old_path)
      // Unlike r_update_weaken, this calls r_func directly, so an empty option list is passed
      // through rather than turned into a failure.
      val opts = rule.r_func(state.setSt_path(new_path))
      // The path is restored only when a thunk is forced, and the result state then carries the
      // caller's path again.
      opts.map({opt:(String, ()=>Tlstate[B]) => val newf = opt._2; (opt._1, ()=> {val state1 = newf(); state1.setSt_path(old_path)})})
    }, rule)

  //same as above, but for functions
  def rfun_update_path[A,B,C](upd_f: List[Int] => List[Int], rule: Tlstate[A] => List[(B, () => Tlstate[C])]) =     
    { state:Tlstate[A] => 
      val old_path = state.st_path
      val new_path = upd_f(old_path)
      // Option keys can be of any type B here, and they are passed through unchanged.
      val opts = rule(state.setSt_path(new_path))
      opts.map({opt:(B, ()=>Tlstate[C]) => val newf = opt._2; (opt._1, ()=> {val state1 = newf(); state1.setSt_path(old_path)})})  }

  def r_test_path[A, B](tst_f: List[Int]=>Boolean,rule:Tlrule[A,B]) = r_add_test({tst:Tlstate[A] => tst_f(tst.st_path)},rule)
  def rfun_test_path[A, B](tst_f: List[Int]=>Boolean,rule: Tlstate[A]=> B) = rfun_add_test({tst:Tlstate[A] => tst_f(tst.st_path)},rule)
  def primr_test_path[A,B,C](tst_f: List[Int]=>Boolean,rule:Primtlrule[A,B,C]) = primr_add_test({tst:Tlstate[A] => tst_f(tst.st_path)},rule)

  def r_set_path[A,B](newpath:List[Int], rule:Tlrule[A,B]) = r_update_path({_:List[Int] => newpath},rule)
  // The rule sees the path as transformed by ListFct.without_prefix against prefix, and each
  // result carries the original path back.
  def r_path_prefix[A,B](prefix:List[Int], rule:Tlrule[A,B]) = r_update_path({path =>  ListFct.without_prefix(path, prefix)},rule)
  //same as above, but functions instead of rules
  def rfun_path_prefix[A,B,C](prefix:List[Int], rule: Tlstate[A] => List[(B, () => Tlstate[C])])= rfun_update_path({path =>  ListFct.without_prefix(path, prefix)},rule)

  def r_path_empty[A,B](rule:Tlrule[A,B]) = r_test_path({_.isEmpty},rule)
  //same as above, but for functions
  def rfun_path_empty[A,B](rule: Tlstate[A]=> B) = rfun_test_path({_.isEmpty},rule)

  def r_path_not_empty[A,B](rule:Tlrule[A,B]) = r_test_path({path => !path.isEmpty},rule)
  // The emptiness check comes first so that head is never taken on an empty path.
  def r_path_starts_with[A,B](rule:Tlrule[A,B],n:Int) = r_test_path({path => !path.isEmpty && path.head == n},rule)
  def rfun_path_starts_with[A,B](rule : Tlstate[A] => B ,n:Int) = rfun_test_path({path => !path.isEmpty && path.head == n},rule)
  def r_path_starts_with_prefix[A,B](rule:Tlrule[A,B],pf:List[Int]) = r_test_path({path => ListFct.is_prefix(pf, path)},rule)
  def rfun_path_starts_with_prefix[A,B](rule: Tlstate[A] => B ,pf:List[Int]) = rfun_test_path({path => ListFct.is_prefix(pf, path)},rule)
  //same as r_path_not_empty, but for functions
  def rfun_path_not_empty[A,B](rule: Tlstate[A]=> B) = rfun_test_path({path => !path.isEmpty},rule)

  // Compares the whole path by structural list equality.
  def r_path_equal[A,B](path0:List[Int],rule:Tlrule[A,B]) = r_test_path({path => path == path0}, rule)
  //same as above, but for functions
  def rfun_path_equal[A,B](path0:List[Int],rule: Tlstate[A]=> B) = rfun_test_path({path => path == path0}, rule)

  /* updates the dnf flag in the state while the rule is tested and applied */
  def r_update_dnf[A,B](upd_f: Boolean => Boolean, rule:Tlrule[A,B]) =     
    r_set_func({state:Tlstate[A] =>
      val old_dnfp = state.st_dnfp
      val new_dnfp = upd_f(old_dnfp)
      // As with paths, r_func is called directly, and the old dnf flag is restored in each forced
      // result.
      val opts = rule.r_func(state.setSt_dnfp(new_dnfp))
      opts.map({opt:(String, ()=>Tlstate[B]) => val newf = opt._2; (opt._1, ()=> {val state1 = newf(); state1.setSt_dnfp(old_dnfp)})})
      }, rule)

  /* updates the dnf flag in the state, applyfunctor for rulefuns
   as rulefuns don't have a testfunction, we simply return a function from tlstates to tlstates and no list of options with strings*/
  def r_update_dnf_fun[A,B](upd_f: Boolean => Boolean, ruf: Tlstate[A] => Tlstate[B]):
  	    Tlstate[A] => Tlstate[B] = { 
  	    	     {state => {
			      val old_dnfp = state.st_dnfp
			      val new_dnfp = upd_f(old_dnfp)
			      // Runs eagerly with no option list. The result state always gets the caller's
			      // flag back.
			      val resstate = ruf(state.setSt_dnfp(new_dnfp))
			      resstate.setSt_dnfp(old_dnfp) }} }
  
  // Passes only when the dnf flag is set, and r_cnfp is the exact complement.
  def r_dnfp[A,B](rule:Tlrule[A,B]) = r_add_test({x: Tlstate[A] => x.st_dnfp}, rule)
  def rfun_dnfp[A,B](ruf:Tlstate[A]=>B) = rfun_add_test({x: Tlstate[A] => x.st_dnfp}, ruf)
  def primr_dnfp[A,B,C](prule:Primtlrule[A,B,C]) = primr_add_test({x: Tlstate[A] => x.st_dnfp}, prule)
  def r_cnfp[A,B](rule:Tlrule[A,B]) = r_add_test({st:Tlstate[A] => !st.st_dnfp},rule)
  def rfun_cnfp[A,B](ruf:Tlstate[A]=> B) = rfun_add_test({st:Tlstate[A] => !st.st_dnfp},ruf)
  def primr_cnfp[A,B,C](prule:Primtlrule[A,B,C]) = primr_add_test({st:Tlstate[A] => !st.st_dnfp},prule)

  // Flips the flag for the inner rule. Each result gets the original flag back.
  def r_toggle_dnf[A,B](rule:Tlrule[A,B]) = r_update_dnf({dnfp:Boolean => !dnfp},rule)

  //apply-functor: updates the dnf flag in the state, for primitive rules;
  //the test result carries the updated state and the old dnf flag
  def primr_update_dnf[A,B,C](updf: Boolean=>Boolean, rule:Primtlrule[A,B,C] ) =  
    new Primtlrule[A,B,(C,(Tlstate[A],Boolean))](
      rule.primr_name,
      state => {
      	val old_dnfp = state.st_dnfp
      	val new_state = state.setSt_dnfp(updf(old_dnfp))
        (rule.primr_testfunc(new_state),(new_state,old_dnfp))  },
      (_, args) => { 
      	// The state passed to the apply function is ignored in favour of the updated state saved
      	// by the test, so the inner apply function sees the same flag as the inner test.
      	val origarg = args._1
      	val state = args._2._1
      	val old_dnfp = args._2._2
        val new_state = rule.primr_appfunc(state,origarg)
        new_state.setSt_dnfp(old_dnfp) },
      rule.primr_hash)

  def r_invert[A,B](rule:Tlrule[A,B]) = 
    // Flips both the dnf flag and weakenp 0/1, while weakenp 2 stays 2.
    r_toggle_weaken(r_toggle_dnf(rule))


//derived patterns
//rules that depend on the state
  def mkrule_state[A, B](name:String,
    rule_f:Tlstate[A] => Tlrule[A, B]):
      Tlrule[A, B] =
    r_make(name,
      { (state:Tlstate[A]) =>
	/**
	 * A fresh rule is built from each state and tested on that same state. The options come from
	 * the inner rule, so they carry its names rather than name.
	 */
	val rule = rule_f(state);
	r_test(rule, state) },
      Hashval.hashval_none)
/*
       mkrule_state but supply all rules that should be appended
*/
  def mkrule_fold[A, B, C, D](name:String,
			      objs_f: Tlstate[A] => List[B],
			      rule_f: B => C,
			      fold_f: (C, Tlrule[A, D]) => Tlrule[A, D]):
      Tlrule[A, D] =
    mkrule_state[A, D](name,
      { state: Tlstate[A] =>
	val objs = objs_f(state);
	val rules = objs.map(rule_f);
	(rules.foldRight(r_make[A, D]("abort", { _ => throw fail() }, Hashval.hashval_none) )(fold_f)) })

  def mkrulefun_fold[A, B, C, D](objs_f: A => List[B],
			      rule_f: B => C,
			      fold_f: (C, A => D) => A => D):
      A=> D =
    {state: A =>
	val objs = objs_f(state);
	val rulefuns = objs.map(rule_f);
	(rulefuns.foldRight[A => D]({_: A => throw fail()})(fold_f)(state)) }

  def primrule_to_rule[A,B,C](primrule:Primtlrule[A,B,C]) =       
    Tlrule[A,B](primrule.primr_hash,primrule.primr_name,
    { state =>
      // The test function runs during the rule's test phase, and its argument is captured for the
      // single option's thunk.
      val optarg = primrule.primr_testfunc(state)
        List((primrule.primr_name, () => primrule.primr_appfunc(state,optarg) ))} ) 

  def primrule_to_rulefun[A,B,C](primrule:Primtlrule[A,B,C]):Tlstate[A] => Tlstate[B] =         
    // Test and apply run back to back on the same state, and a test failure throws before apply
    // runs.
    state => primrule.primr_appfunc(state, primrule.primr_testfunc(state))

  def primrule_to_hrulefun[A,B,C](primrule:Primtlrule[A,B,C]):(Hashval,(Tlstate[A] => Tlstate[B])) =         
   (primrule.primr_hash, state => primrule.primr_appfunc(state, primrule.primr_testfunc(state)))

  def r_to_nhr[A,B](hash:Hashval,name:String, rule:Tlrule[A,B]) = 
    // Compares hashes by their string form. In both cases the rule is returned unchanged, and a
    // mismatch only prints the old and new name and hash.
    if (name == rule.r_name && hash.hashval_string == rule.r_hash.hashval_string) rule
    else {println(Prettyprint.lformat("rule old: |~A|, new: |~A|~%hash old: |~A|, new: |~A|~2%",rule.r_name,name,rule.r_hash,hash))
          rule}

}
