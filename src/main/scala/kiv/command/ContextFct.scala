/*
 * Builds contextual rules: functions that take a sequent, goal info, development state and a
 * context argument and return named, deferred actions, each of which yields a new Devinfo. Paths
 * into the sequent become formula positions, and Ctxtarg accessors extract paths, positions, top
 * formulas and subexpressions from either the argument or the sequent. Combinators flatten,
 * branch, defer and convert rules between argument types. KIV rules and temporal-logic rules are
 * wrapped so that their tests run when the rule is evaluated and their application waits until an
 * entry is chosen. One entry is picked through a popup menu, which can be bypassed for a single
 * listed entry.
 */
package kiv.command

import kiv.expr.Expr
import kiv.gui.DialogFct
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.proof.{Goalinfo, GoalinfoFct, Seq}
import kiv.rule.{Emptyarg, Fmapos, Fmaposarg, Fmaposlistarg, Intsarg, Leftloc, Rightloc, Rulearg, Rulearglist, Testresult}
import kiv.tl.{OperatorFct, Tlrule, Tlstate}
import kiv.util.{Basicfuns, Primitive}
import kiv.util.Primitive.mapremove
  
/********************************************/
/* types used in contextual/rule functions  */
/********************************************/

object ContextFct {

  type CtxtTestfun = (Seq,Goalinfo,Devinfo,Ctxtrulearg) => Boolean
  type CtxtTestsubfun = (Seq,Goalinfo,Devinfo,Ctxtarg) => Boolean
  type NamedCtxtapplyfun = (String, () => Devinfo)
  type NamedCtxtapplyfuns = List[NamedCtxtapplyfun]
  type CtxtFun = (Seq,Goalinfo,Devinfo,Ctxtrulearg) => NamedCtxtapplyfuns
  type CtxtSubfun = (Seq,Goalinfo,Devinfo,Ctxtarg) => NamedCtxtapplyfuns
  
  
/**************************************************************/
/* POSITION FCTs:                                             */
/**************************************************************/

  def cpath_To_fmapos(path : List[Int]) : Fmapos =
    // Paths shorter than three elements fail, and only elements 0 and 2 are read, so [1,0,4] gives
    // Fmapos(Rightloc, 5); any head other than 0 means the right side.
    if(path.length < 3) throw Basicfuns.fail 
    else {
      val loc = if (0 == path.head) Leftloc else Rightloc
      val pos = 1 + path(2)
      Fmapos(loc,pos)
    }
  
  /**
   * Reverses cpath_To_fmapos with a middle element of 0 and a 0-based index, so Fmapos(Leftloc,3)
   * gives List(0,0,2).
   */
  def fmapos2path(fpos: Fmapos): List[Int] =
    if(fpos.theloc.leftlocp) List(0,0,fpos.thepos - 1)
    else List(1,0,fpos.thepos - 1)
  
  
  
/***************************************************/
/*  Selection menu that can be bypassed            */
/***************************************************/
  
  
  def cmenu_display[A](menu : List[(String, A)]) : (String, A) =
    // An empty menu fails instead of showing an empty popup.
    if(menu.isEmpty) Basicfuns.fail else { 
      
      val names =  menu.map(_._1)
      val selname = DialogFct.display_popup_menu(names, Nil)
      // The position of the chosen name is used as a 1-based index, hence the subtraction of one.
      menu(Primitive.posfail(selname, names) - 1)
    }
  
  
  def cmenu_display_dontask[A](menu : List[(String, A)], dontasklist : List[String]) : (String, A) =
    // The dialog is skipped only when there is exactly one entry and its name is in dontasklist; a
    // single unlisted entry still opens the popup.
    if( menu.length == 1  && dontasklist.contains(menu.head._1)) menu.head else cmenu_display(menu)

  
  
/***********************************************************************/
/* High-level functions on Ctxtargs:                                   */
/* Using Ctxtargs to (i) get areas of a sequent denoted by a Ctxtarg   */
/* and (ii) to get formulas / subterms etc. from a sequent given a     */
/* Ctxtarg. These functions provide the basics for contextual rules.   */
/***********************************************************************/
  
  
  /* 
   Only basic, top and xpr args carry a path, other ctxt-args fail here
   */

  def carg_path(arg : Ctxtarg) : List[Int] =
    // Any Ctxtarg that is not a basic, top or xpr argument fails here.
    if( !arg.ctxtbasicargp && !arg.ctxttopargp && !arg.ctxtxprargp) Basicfuns.fail
    else arg.cargtype_path

  def carg_paths(arg : Ctxtarg) : List[List[Int]] =
    // Multi arguments supply several paths; every other kind is wrapped as a one-element list of
    // its single path.
    if(arg.ctxtmultargp) arg.cargtype_paths else List(arg.cargtype_path)
  
  
  def carg_shiftp(arg : Ctxtarg) : Boolean =
    arg.cargtype_shiftp

  def carg_fpos(arg : Ctxtarg) : Fmapos =
    // Top and xpr arguments carry a stored position. For the others, the position is derived from
    // the path, so a missing or too-short path fails.
    if( !arg.ctxttopargp && !arg.ctxtxprargp) cpath_To_fmapos(carg_path(arg)) else arg.cargtype_fpos
  
  def carg_topfma(seq : Seq, arg : Ctxtarg) : Expr =
    // Uses the same split as carg_fpos: the stored formula for top and xpr arguments, otherwise
    // the formula selected from the sequent at the derived position.
    if( !arg.ctxttopargp && !arg.ctxtxprargp) seq.select_fpos(cpath_To_fmapos(carg_path(arg)))
    else arg.cargtype_topfma
  
  def carg_xprs(seq : Seq, arg : Ctxtarg) : List[(Expr,List[Int])] =
    // Xpr arguments return their cached list. For the others, the expressions along the path are
    // looked up in the sequent, and the call fails if none are found.
    if ( arg.ctxtxprargp) arg.cargtype_xprs else
    {
      val xprs = seq.find_expr_to_path(carg_path(arg))._1
      if(xprs.isEmpty)
        Basicfuns.fail
      else 
        xprs
    }

  
  def carg_xpr(seq : Seq, arg : Ctxtarg) : (Expr,List[Int]) =
    // Returns the last pair from carg_xprs and fails whenever carg_xprs fails.
    carg_xprs(seq,arg).last

  /* computes all parts of the argument once and passes them on as a Ctxtxprarg */
  def crule_cache_xprs[A]( rule : (Seq,Goalinfo,Devinfo,Ctxtarg) => A) : (Seq,Goalinfo,Devinfo,Ctxtarg) => A =
    (seq, ginfo, devinfo,arg) =>
  {
    // All five parts are computed eagerly, so a failure surfaces before rule runs. The rule then
    // receives a Ctxtxprarg, for which the accessors above return the cached values instead of
    // searching the sequent again.
    val path = carg_path(arg)
    val shiftp = carg_shiftp(arg)
    val fpos = carg_fpos(arg)
    val topfma = carg_topfma(seq,arg)
    val xprs = carg_xprs(seq,arg)
    rule(seq,ginfo,devinfo, Ctxtxprarg(path,shiftp,fpos,topfma,xprs))
  }

  /**
   * The rule is evaluated first to obtain the candidates, one is chosen through the system-info
   * menu, and only the chosen thunk is run to produce the result.
   */
  def crule_apply(rule : CtxtSubfun, seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg, dontasklist : List[String]) : Devinfo =
  { val entries = rule(seq,ginfo,devinfo,arg) 
    ;
    val selentry = devinfo.devinfosysinfo.cmenu_display_sysinfo(entries, dontasklist)
    ;
    selentry._2()
  }

  def csubrule_flatten(rules : List[CtxtSubfun])(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : NamedCtxtapplyfuns =
  // Every rule gets the same inputs, and the lists that mapremove returns are concatenated in rule
  // order.
  mapremove((x : CtxtSubfun) => x(seq,ginfo,devinfo,arg), rules).flatten
  
  def crule_flatten(rules : List[CtxtFun])(seq : Seq, ginfo : Goalinfo, devinfo : Devinfo, arg : Ctxtrulearg) : NamedCtxtapplyfuns =
  mapremove((x : CtxtFun) => x(seq,ginfo,devinfo,arg), rules).flatten
  
  def crule_if(tst_f : CtxtTestfun, rule1 : CtxtFun, rule2 : CtxtFun) : CtxtFun =
    (seq,ginfo,devinfo,arg) =>
  {
    // The test runs once per call and decides which of the two rules receives the same arguments.
    val rule = if(tst_f(seq,ginfo,devinfo,arg)) rule1 else rule2
    
    rule(seq, ginfo, devinfo, arg)
  }
  
  
  def csubrule_if(tst_f : CtxtTestsubfun, rule1 : CtxtSubfun, rule2 : CtxtSubfun) : CtxtSubfun =
    (seq,ginfo,devinfo,arg) =>
  {
    val rule = if(tst_f(seq,ginfo,devinfo,arg)) rule1 else rule2
    
    rule(seq, ginfo, devinfo, arg)
  }
  
  /**
   * A neutral rule that offers no actions, used as the else branch of crule_when.
   */
  def crule_empty(seq : Seq,ginfo : Goalinfo, devinfo : Devinfo,arg : Ctxtrulearg ) : NamedCtxtapplyfuns = List()
  
  def csubrule_empty(seq : Seq,ginfo : Goalinfo, devinfo : Devinfo,arg : Ctxtarg) : NamedCtxtapplyfuns = List()
  
  def crule_when(tst_f : CtxtTestfun, rule1: CtxtFun) : CtxtFun =
    // Offers rule1's actions only when the test holds, and an empty list otherwise.
    crule_if(tst_f, rule1, crule_empty)
  
  def csubrule_when(tst_f : CtxtTestsubfun, rule1: CtxtSubfun) : CtxtSubfun = csubrule_if(tst_f, rule1, csubrule_empty)
  
  def crule_defer(lbl : String, rule : CtxtSubfun) : CtxtSubfun = {
    (seq,ginfo,devinfo,arg) =>
      
      // Wraps the whole rule as a single entry. Nothing of the rule runs until the thunk is
      // invoked, and then its own actions are computed and a menu is shown with an empty
      // dontasklist.
      List((lbl,() => crule_apply(rule,seq,ginfo,devinfo,arg,Nil)))
  }
  
  /***********************************************************/
  /* The kiv-rule apply function                             */
  /***********************************************************/

  def ckivrule_app(devinfo0 : Devinfo, rname : String, rarg : Rulearg, testres : Testresult) : Devinfo =
  { 
    // Sets the backtrack point before the rule is applied. The parameter pairs the rule name and
    // argument with interactive_heu and the test result computed earlier.
    val devinfo = devinfo0.set_a_backtrackpoint_devinfo
    val apply_arg = Applyrulecmdparam(false,rname, rarg, GoalinfoFct.interactive_heu, testres)
    
    val devinfo1 = devinfo.devinput_apply_rule_arg(apply_arg)
    
    devinfo1
  }
  
  
  /**
   * The test runs when the contextual rule is evaluated, so a notestresp result makes it fail and
   * offer nothing. The Devinfo seen at that moment is the one captured in the action.
   */
  def shortkivrule2crule (shortkivrule : (String, (Seq,Goalinfo,Devinfo,Rulearg) => Testresult)) : CtxtFun ={
    shortkivrule match  { 
      case (rname,rtest) =>{
        (seq, goalinfo, devinfo,ctxtarg) => {
          val rarg = ctxtarg.cargtype_rulearg
          val testres = rtest(seq,goalinfo,devinfo, rarg)              /* rtest is called here*/
          if( testres.notestresp ) Basicfuns.fail 
          else 
          {List((rname, () => ckivrule_app(devinfo,rname,rarg,testres)))}
        } }}
  }
  
  
/************************************************************/
/* Application of temporal logic rules as contextual rules  */
/************************************************************/

 
  import OperatorFct.mkruleoption
  
  def ctlrule_convert_res[A](name: String, state : Tlstate[A]) : Tlstate[A] ={
    // Replaces the state's argument with mkruleoption applied to the option name and the previous
    // argument.
    val state1 = state.setSt_thearg(mkruleoption(name, state.st_thearg))
    
    state1 }
  
  
  def ctlrule_app(rule : Tlrule[List[Seq],List[Seq]], devinfo:Devinfo, path: List[Int], truename : String, appf : ()=> Tlstate[List[Seq]]) : Devinfo =
  {
    import kiv.tl.Genrule2Kivrule._
    // The deferred state is computed only here, once this option has been chosen.
    val state   = appf();
    
    r2k_execute_result(GoalinfoFct.interactive_heu,path,rule,devinfo,state,truename) 
  }
  
  
   
  def ctlrule_tst(seq : Seq, goalinfo: Goalinfo, devinfo0 : Devinfo, rule : Tlrule[List[Seq],List[Seq]], arg : Rulearg) : NamedCtxtapplyfuns =
  {
    import kiv.tl.Genrule._

    // The Rulearg must be a list whose first element holds the int path and whose second holds the
    // remaining argument, which is the shape crule_convert2tlarg builds.
    val path = arg.therulearglist.head.theints
    
    val restarg   = arg.therulearglist(1)
    val ctxtpath = seq.ctxt_convert_path_seq(path)
    val weakenp = 0

    
    
    val devinfo = devinfo0.set_a_backtrackpoint_devinfo    /* set a backtrack point before the rule is tested */
    
    // Each option from r_test becomes a menu entry; its lazy state and the unconverted path are
    // passed on to ctlrule_app with the backtracked devinfo.
    val opts = r_test(rule,Tlstate(List(seq), weakenp, false, ctxtpath, restarg, Nil, List(goalinfo), seq.vars,seq.allvars, devinfo) )     
    
    if(opts.isEmpty) Basicfuns.fail 
    else {
      opts.map(opt => (opt._1, () => ctlrule_app(rule,devinfo, path,opt._1,opt._2)))
    }
  }
  
   
  def tlrule2crule(tlrule: Tlrule[List[Seq],List[Seq]]) : CtxtFun ={
    (seq, goalinfo, devinfo,ctxtarg) =>
    
      // Fails at once when contextual TL rules are switched off in the system options.
      if(devinfo.devinfosysinfo.sysoptions.contextnotlrulesp) Basicfuns.fail 
      else {
        val rarg = ctxtarg.cargtype_rulearg
        
        if(!rarg.tlruleargp)
          // A non-TL argument prints an error and fails.
          Basicfuns.print_error_fail("tlrule2crule: Wrong type of rule argument!")
        
        
        ctlrule_tst(seq,goalinfo,devinfo,tlrule,rarg)  }}
  
  
  
/************************************************************/
/*   Convert a contextual rule into a rule that works       */
/*   on another type of argument, e.g. a Fmapos-Arg         */
/*   to a ctxt-subfun that works with Ctxtarg              */
/************************************************************/
  
  def crule_convert2fmaposarg(rule : CtxtFun) : CtxtSubfun = 
    (seq, ginfo, devinfo, ctxtarg) => 
    {
      // Reduces the Ctxtarg to its formula position, so a path-less or too-short argument fails
      // before the rule runs.
      val rarg = Fmaposarg(carg_fpos(ctxtarg))
      
      rule(seq,ginfo,devinfo, Ctxtrulearg(rarg))
    }
  
  def crule_convert2tlarg(rule : CtxtFun) : CtxtSubfun =
    (seq, ginfo, devinfo, ctxtarg)=>
  {
    // Builds the two-element list that ctlrule_tst reads: the int path followed by an Emptyarg.
    val rarg = Rulearglist(List(Intsarg(carg_path(ctxtarg)),Emptyarg))
    
    rule(seq,ginfo,devinfo,Ctxtrulearg(rarg))
  }
  
  def crule_convert2fmaposlistarg(rule : CtxtFun) : CtxtSubfun ={
    (seq, ginfo, devinfo, ctxtarg) =>
      
      // Each path of a multi argument becomes a position, and a single too-short path makes the
      // whole conversion fail.
      val fposses = carg_paths(ctxtarg).map(path => cpath_To_fmapos(path))
    
    val rarg = Fmaposlistarg(fposses)
    
    rule(seq,ginfo,devinfo, Ctxtrulearg(rarg))
  }
  
}
  
  
/**
 * The self-type lets the mixin read sysoptions from Systeminfo.
 */
trait ContextFctSysteminfo {
  this: Systeminfo =>

  def cmenu_display_sysinfo[A](menu : List[(String, A)], dontasklist : List[String]) : (String, A) =
  {
    // When contextaskp is off, the single-entry bypass applies; otherwise the menu is always
    // shown.
    val dontaskp = !(sysoptions.contextaskp)
    
    
    if(dontaskp) ContextFct.cmenu_display_dontask(menu, dontasklist)
    else ContextFct.cmenu_display(menu)  

  }
}
